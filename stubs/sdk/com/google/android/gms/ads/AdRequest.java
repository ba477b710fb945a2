// Stand-in for com.google.android.gms.ads.AdRequest of AdMob (play-services-ads 20.x), not served.
package com.google.android.gms.ads;

public class AdRequest
{

    public static class Builder
    {

        public AdRequest build()
        {
            return new AdRequest();
        }

    }

}

// Stand-in for com.google.android.gms.ads.AdListener of AdMob (play-services-ads 20.x), not served.
package com.google.android.gms.ads;

public abstract class AdListener
{

    public void onAdLoaded()
    {
    }

    public void onAdFailedToLoad(LoadAdError error)
    {
    }

}

// Stand-in for com.google.android.gms.ads.AdSize of AdMob (play-services-ads 20.x), not served.
package com.google.android.gms.ads;

public class AdSize
{
    public static final AdSize SMART_BANNER = new AdSize();
}

// Stand-in for com.google.android.gms.ads.LoadAdError of AdMob (play-services-ads 20.x), not served.
package com.google.android.gms.ads;

public class LoadAdError
{
}

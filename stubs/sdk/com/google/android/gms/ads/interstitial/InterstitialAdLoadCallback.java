// Stand-in for com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback of AdMob (play-services-ads 20.x), not served.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback
{

    public void onAdLoaded(InterstitialAd interstitialAd)
    {
    }

    public void onAdFailedToLoad(LoadAdError error)
    {
    }

}

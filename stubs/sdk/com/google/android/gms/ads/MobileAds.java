// Stand-in for com.google.android.gms.ads.MobileAds of AdMob (play-services-ads 20.x; no served version has the calls). No ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds
{

    /**
     * Nothing to set up: the listener is not called, as no ad network is reached.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener)
    {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration)
    {
    }

}

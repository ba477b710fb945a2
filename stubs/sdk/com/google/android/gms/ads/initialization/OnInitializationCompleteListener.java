// Stand-in for com.google.android.gms.ads.initialization.OnInitializationCompleteListener of AdMob (play-services-ads 20.x), not served.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener
{
    void onInitializationComplete(InitializationStatus status);
}

// Stand-in for com.google.android.gms.ads.RequestConfiguration of AdMob (play-services-ads 20.x), not served.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration
{

    public static class Builder
    {

        public Builder setTestDeviceIds(List<String> testDeviceIds)
        {
            return this;
        }

        public RequestConfiguration build()
        {
            return new RequestConfiguration();
        }

    }

}

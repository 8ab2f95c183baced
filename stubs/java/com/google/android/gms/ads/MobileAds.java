// Stand-in for Google Mobile Ads' MobileAds (the ad SDK is not served here): keeps the request
// configuration; the stand-in network has no inventory.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration(null);

    private MobileAds() {}

    public static synchronized void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static synchronized RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    /** Nothing to start: the stand-in has no network. */
    public static void initialize(Context context) {}

    public static VersionInfo getVersion() {
        return new VersionInfo(0, 0, 0);
    }
}

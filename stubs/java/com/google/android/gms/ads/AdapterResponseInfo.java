// Stand-in for Google Mobile Ads' AdapterResponseInfo: one adapter's latency and error.
package com.google.android.gms.ads;

public final class AdapterResponseInfo {
    private final long latencyMillis;
    private final AdError adError;

    public AdapterResponseInfo(long latencyMillis, AdError adError) {
        this.latencyMillis = latencyMillis;
        this.adError = adError;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }

    public AdError getAdError() {
        return adError;
    }
}

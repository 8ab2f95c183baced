// Stand-in for Google Mobile Ads' AdListener: banner load callbacks.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError error) {}
}

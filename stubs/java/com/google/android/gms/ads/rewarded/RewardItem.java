// Stand-in for Google Mobile Ads' RewardItem; the stand-in SDK grants no reward, so none is made.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {}

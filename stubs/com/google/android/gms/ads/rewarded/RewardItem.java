/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, no served version has this API): the reward a rewarded ad grants. */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}

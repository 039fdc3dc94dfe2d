/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, no served version has this API): reward callback of rewarded formats. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem reward);
}

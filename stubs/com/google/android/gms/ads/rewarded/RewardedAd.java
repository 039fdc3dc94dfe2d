/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, no served version has this API): a rewarded ad.
 * A load answers on the main looper (see MobileAds.loadError); show() plays the ad to its end on the main
 * looper: the reward is earned, then the ad is dismissed. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        Integer error = MobileAds.loadError;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) loadCallback.onAdFailedToLoad(new LoadAdError(error, "No ad for " + adUnitId));
            else loadCallback.onAdLoaded(new RewardedAd());
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            rewardListener.onUserEarnedReward(new RewardItem() {});
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}

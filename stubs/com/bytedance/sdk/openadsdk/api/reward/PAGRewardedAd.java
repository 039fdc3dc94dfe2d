/* Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk.api, PAG API; not served): a rewarded ad.
 * A load answers on the main looper (see PAGSdk.loadError); show() plays the ad to its end on the main looper:
 * the reward is earned, then the ad is dismissed. */
package com.bytedance.sdk.openadsdk.api.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

public class PAGRewardedAd {
    private PAGRewardedAdInteractionListener listener;

    public static void loadAd(String placementId, PAGRewardedRequest request, PAGRewardedAdLoadListener loadListener) {
        Integer error = PAGSdk.loadError;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) loadListener.onError(error, "No ad for " + placementId);
            else loadListener.onAdLoaded(new PAGRewardedAd());
        });
    }

    public void setAdInteractionListener(PAGRewardedAdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            listener.onAdShowed();
            listener.onUserEarnedReward(new PAGRewardItem());
            listener.onAdDismissed();
        });
    }
}

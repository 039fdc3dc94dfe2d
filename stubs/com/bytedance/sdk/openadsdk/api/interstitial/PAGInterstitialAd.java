/* Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk.api, PAG API; not served): an interstitial ad.
 * A load answers on the main looper (see PAGSdk.loadError); show() shows the ad and dismisses it again on the main
 * looper. */
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

public class PAGInterstitialAd {
    private PAGInterstitialAdInteractionListener listener;

    public static void loadAd(String placementId, PAGInterstitialRequest request, PAGInterstitialAdLoadListener loadListener) {
        Integer error = PAGSdk.loadError;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) loadListener.onError(error, "No ad for " + placementId);
            else loadListener.onAdLoaded(new PAGInterstitialAd());
        });
    }

    public void setAdInteractionListener(PAGInterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            listener.onAdShowed();
            listener.onAdDismissed();
        });
    }
}

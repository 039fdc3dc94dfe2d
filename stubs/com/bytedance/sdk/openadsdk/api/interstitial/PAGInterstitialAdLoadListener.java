/* Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk.api, PAG API; not served): interstitial load callback. */
package com.bytedance.sdk.openadsdk.api.interstitial;

public interface PAGInterstitialAdLoadListener {
    void onAdLoaded(PAGInterstitialAd ad);

    void onError(int code, String message);
}

/* Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk.api, PAG API; not served): events of a shown interstitial. */
package com.bytedance.sdk.openadsdk.api.interstitial;

public interface PAGInterstitialAdInteractionListener {
    void onAdShowed();

    void onAdClicked();

    void onAdDismissed();
}

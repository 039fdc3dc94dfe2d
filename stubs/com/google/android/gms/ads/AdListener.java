/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, no served version has this API): events of banner and native loads. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}

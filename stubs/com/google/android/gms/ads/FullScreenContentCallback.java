/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, no served version has this API): events of a shown full-screen ad. */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}

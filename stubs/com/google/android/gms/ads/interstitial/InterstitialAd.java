/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, no served version has this API): an interstitial ad.
 * A load answers on the main looper (see MobileAds.loadError); show() dismisses the ad again on the main looper. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        Integer error = MobileAds.loadError;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) loadCallback.onAdFailedToLoad(new LoadAdError(error, "No ad for " + adUnitId));
            else loadCallback.onAdLoaded(new InterstitialAd());
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}

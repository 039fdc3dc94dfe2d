/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, no served version has this API): native ad loader.
 * A load answers on the main looper (see MobileAds.loadError) with a plain text-only NativeAd. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/**
 * Posts one native-ad load result to the main looper, failing with MobileAds.loadError when it is
 * set.
 */
public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;
    private boolean loading;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        nativeAdListener = builder.nativeAdListener;
        adListener = builder.adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdRequest request) {
        Integer error = MobileAds.loadError;
        loading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            loading = false;
            if (error != null) adListener.onAdFailedToLoad(new LoadAdError(error, "No ad for " + adUnitId));
            else nativeAdListener.onNativeAdLoaded(new NativeAd("Ad", adUnitId, "Open"));
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * Options are dropped in this stub, unlike the real SDK, which applies them to loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}

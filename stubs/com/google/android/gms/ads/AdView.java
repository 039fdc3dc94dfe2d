/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, no served version has this API): a banner view.
 * A load answers on the main looper (see MobileAds.loadError); a destroyed view reports nothing more. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Neither ad size nor ad unit id is checked here; the real SDK throws if either is unset.
     */
    public void loadAd(AdRequest request) {
        Integer error = MobileAds.loadError;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || adListener == null) return;
            if (error != null) adListener.onAdFailedToLoad(new LoadAdError(error, "No ad for " + adUnitId));
            else adListener.onAdLoaded();
        });
    }

    public void destroy() {
        destroyed = true;
    }
}

/*
 * Adapts a Google Mobile Ads interstitial to InterstitialAd. load() starts a static load with this
 * object as the load callback. onAdLoaded stores the ad and attaches the shared full-screen
 * callback, which makes isReady() true. show() displays the stored ad. Dismissal, a failed show
 * and destroy() each detach the callback and drop the ad, so every loaded ad is shown at most
 * once.
 */
package ads;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Adapts an interstitial ad to InterstitialAd; a dismissal is reported in onRewarded with null,
 * as it carries no reward.
 */
@SuppressLint("VisibleForTests")
public class AdMobInterstitialAd
        extends InterstitialAdLoadCallback
        implements InterstitialAd {

    private final Activity activity;
    private final String key;
    private final String adUnitId;

    /**
     * Non-null only between onAdLoaded and dismissal, a failed show or destroy; isReady() and
     * show() test this field.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;
    private InterstitialListener listener;

    public AdMobInterstitialAd(Activity activity, String key, String adUnitId) {
        this.activity = activity;
        this.key = key;
        this.adUnitId = adUnitId;
    }

    /**
     * A single instance is attached to each loaded ad, so its events clear whichever ad is
     * current.
     */
    private final FullScreenContentCallback callback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            if(interstitialAd != null) {
                // The callback is detached before the ad is dropped, so this ad's later events no
                // longer reach the adapter.
                interstitialAd.setFullScreenContentCallback(null);
                interstitialAd = null;
            }

            if(listener != null) {
                listener.onRewarded(AdMobInterstitialAd.this, null);
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            if(interstitialAd != null) {
                interstitialAd.setFullScreenContentCallback(null);
                interstitialAd = null;
            }

            if(listener != null) {
                listener.onShowFailed(AdMobInterstitialAd.this, adError.getCode(), adError.getMessage());
            }
        }
    };

    // InterstitialAd
    @Override
    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }


    // InterstitialAdLoadCallback
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        if (listener != null) {
            listener.onLoadFailed(this, loadAdError.getCode(), loadAdError.getMessage());
        }
    }

    @Override
    public void destroy() {
        if(interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(null);
            interstitialAd = null;
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
        super.onAdLoaded(ad);

        // The callback is attached before the listener hears of the load, so a listener that calls
        // show() from onLoaded still gets the dismissal and show-failure events.
        ad.setFullScreenContentCallback(callback);
        this.interstitialAd = ad;

        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    @Override
    public boolean isReady() {
        return interstitialAd != null;
    }

    @Override
    public void load() {
        AdRequest request = new AdRequest.Builder().build();
        // The activity serves as the context, and this object receives the result in onAdLoaded or
        // onAdFailedToLoad.
        com.google.android.gms.ads.interstitial.InterstitialAd.load(activity, adUnitId, request, this);
    }

    @Override
    public void show() {
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        } else {
            if (listener != null) {
                // The fixed code -1 and message are also used by the AppLovin adapters when show()
                // comes before a load.
                listener.onShowFailed(this, -1, "Ad is NULL");
            }
        }
    }
}

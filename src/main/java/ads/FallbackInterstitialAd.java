/*
 * Stands in for an interstitial that can never load: load reports a failure to the listener at
 * once, isReady stays false, and show and destroy do nothing.
 */
package ads;

import android.app.Activity;

public class FallbackInterstitialAd implements InterstitialAd {
    private final String key;
    private InterstitialListener listener;

    /**
     * adUnitId is accepted but ignored, and only the key is kept.
     */
    public FallbackInterstitialAd(Activity activity, String key, String adUnitId) {
        this.key = key;
    }

    @Override
    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void load() {
        // The failure is reported synchronously inside load, so the listener must be set
        // beforehand or the call has no visible effect.
        if(listener != null) {
            listener.onLoadFailed(this, -1, "Unsupported in this flavor");
        }
    }

    @Override
    public boolean isReady() {
        // Always false, so callers that check isReady before calling show never reach the empty
        // show.
        return false;
    }

    @Override
    public void show() {

    }

    @Override
    public void destroy() {

    }
}

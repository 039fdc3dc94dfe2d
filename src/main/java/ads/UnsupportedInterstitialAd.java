/*
 * Stands in for an interstitial source this build cannot load: load fails at once with -1, isReady
 * is always false, and show and destroy do nothing.
 */
package ads;

import android.app.Activity;

public class UnsupportedInterstitialAd implements InterstitialAd {
    private final String key;
    private InterstitialListener listener;

    /**
     * activity and adUnitId are ignored; only the key is kept.
     */
    public UnsupportedInterstitialAd(Activity activity, String key, String adUnitId) {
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
        // Reported synchronously inside load, so the listener has to be set first or nothing is
        // heard.
        if(listener != null) {
            listener.onLoadFailed(this, -1, "Unsupported in this flavor");
        }
    }

    @Override
    public boolean isReady() {
        // Stays false because nothing is ever loaded, so a caller that checks it never reaches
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

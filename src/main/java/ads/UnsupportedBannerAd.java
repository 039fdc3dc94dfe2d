/*
 * Stands in for a banner source this build cannot load: load reports a failure at once,
 * setContainer and destroy do nothing, and no view is ever added.
 */
package ads;

import android.content.Context;
import android.view.ViewGroup;

public class UnsupportedBannerAd implements BannerAd {
    private final String key;
    private BannerListener listener;

    /**
     * context, adUnitId and width are accepted but ignored; only the key is kept.
     */
    public UnsupportedBannerAd(Context context, String key, String adUnitId, int width) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void load() {
        // Reported synchronously with -1, so a listener must be set before load for the failure to
        // be heard.
        if(listener != null) {
            listener.onLoadFailed(this, -1, "Unsupported in this flavor");
        }
    }

    @Override
    public void setContainer(ViewGroup container) {

    }

    @Override
    public void destroy() {

    }
}

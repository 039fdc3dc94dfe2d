/*
 * Wraps a Google Mobile Ads AdView behind BannerAd. The constructor fixes the size, unit id and
 * listener and hides the view. load() requests an ad, and setContainer() adds the view to a
 * parent, sized in pixels from the ad size in dp. The AdListener callbacks pass each outcome to
 * the BannerListener, with this adapter as the source. findAdSize lets a caller choose a fixed
 * size before constructing the adapter.
 */
package ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * Banner view of a fixed size, or an inline adaptive one filling the given width and at most the
 * given height; it stays hidden until the first successful load.
 */
@SuppressLint("VisibleForTests")
public class AdMobBannerAdapter extends AdListener implements BannerAd {
    /**
     * Fixed sizes, largest area first.
     */
    private static final AdSize[] SIZES = {
            AdSize.MEDIUM_RECTANGLE, AdSize.LEADERBOARD, AdSize.LARGE_BANNER, AdSize.FULL_BANNER, AdSize.BANNER
    };

    private final String key;
    private final AdView adView;
    /**
     * Null until setListener; every callback checks it, so events that arrive before a listener is
     * set are dropped.
     */
    private BannerListener listener;

    public AdMobBannerAdapter(Context context, String key, String adUnitId, AdSize size) {
        this.key = key;
        adView = new AdView(context);
        adView.setAdSize(size);
        adView.setAdUnitId(adUnitId);
        // The adapter is its own AdListener, so onAdLoaded and onAdFailedToLoad below receive this
        // view's events.
        adView.setAdListener(this);
        // GONE takes no layout space, so a pending or failed load leaves the container empty.
        adView.setVisibility(View.GONE);
    }

    public AdMobBannerAdapter(Context context, String key, String adUnitId, int width, int height) {
        this(context, key, adUnitId, AdSize.getInlineAdaptiveBannerAdSize(width, height));
    }

    /**
     * The largest fixed size that fits, or null when none does.
     */
    public static AdSize findAdSize(int width, int height) {
        // SIZES is ordered by area, so the first match is the largest fit. For 400x100 dp,
        // MEDIUM_RECTANGLE (300x250) fails on height, LEADERBOARD (728x90) fails on width, and
        // LARGE_BANNER (320x100) is returned.
        for (AdSize size : SIZES) {
            if (width >= size.getWidth() && height >= size.getHeight()) {
                return size;
            }
        }
        return null;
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
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void setContainer(ViewGroup container) {
        DisplayMetrics metrics = container.getContext().getResources().getDisplayMetrics();

        // Ad sizes are in dp and layout params are in pixels; at density 2, a 320x50 dp banner
        // becomes 640x100 px, and the int cast truncates any fraction.
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adView.getAdSize().getWidth(), metrics);
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adView.getAdSize().getHeight(), metrics);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int)width, (int)height);
        container.addView(adView, params);
    }

    @Override
    public void destroy() {
        // The parent is null if setContainer was never called, so removal is skipped.
        ViewGroup parent = (ViewGroup) adView.getParent();
        if(parent != null) {
            parent.removeView(adView);
        }
        adView.destroy();
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        if(listener != null) {
            listener.onLoadFailed(this, loadAdError.getCode(), loadAdError.getMessage());
        }
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        // Only a successful load makes the view visible; nothing here hides it again.
        adView.setVisibility(View.VISIBLE);
        if(listener != null) {
            // The reported width and height are the ad size in dp, not the pixel layout size.
            listener.onLoaded(this, adView.getAdSize().getWidth(), adView.getAdSize().getHeight());
        }
    }
}

/*
 * Wraps an AppLovinAdView behind BannerAd. The constructor builds the view for a zone and size,
 * registers this object for load results and hides the view. setContainer() sizes the view in
 * pixels from the given dp width and the size's height. adReceived shows the view and reports, and
 * failedToReceiveAd reports the code. The static helpers let a caller test the banner and MREC
 * sizes against the available space first.
 */
package ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;

/**
 * AppLovin banner or MREC view laid out at a fixed width in dp (the banner size itself has no
 * fixed width); it stays hidden until the first successful load.
 */
public class AppLovinBannerAdapter implements BannerAd, AppLovinAdLoadListener {
    private final String key;
    private final AppLovinAdSize size;
    /**
     * The width in dp, used for both layout and the size reported in onLoaded; the AppLovin size
     * supplies only the height.
     */
    private final int width;
    private final AppLovinAdView adView;
    private BannerListener listener;

    public AppLovinBannerAdapter(Context context, String key, String zoneId, AppLovinAdSize size, int width) {
        this.key = key;
        this.size = size;
        this.width = width;
        adView = new AppLovinAdView(size, zoneId, context);
        // This object receives adReceived and failedToReceiveAd for every load of this view.
        adView.setAdLoadListener(this);
        adView.setVisibility(View.GONE);
    }

    /**
     * The banner size that fits, 320x50 dp, or null when none does.
     */
    public static AppLovinAdSize findAdSize(int width, int height) {
        // Only width and height in dp are tested: 320x50 returns BANNER, while 319 wide or less
        // than BANNER's height returns null.
        return width >= 320 && height >= AppLovinAdSize.BANNER.getHeight() ? AppLovinAdSize.BANNER : null;
    }

    /**
     * True when width x height dp holds the MREC size in both dimensions.
     */
    public static boolean fitsMrec(int width, int height) {
        return width >= AppLovinAdSize.MREC.getWidth() && height >= AppLovinAdSize.MREC.getHeight();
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
        adView.loadNextAd();
    }

    @Override
    public void setContainer(ViewGroup container) {
        DisplayMetrics metrics = container.getContext().getResources().getDisplayMetrics();

        // For example, 320 dp at density 3 gives 960 px, truncated by the cast.
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.width, metrics);
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.getHeight(), metrics);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int)width, (int)height);
        container.addView(adView, params);
    }

    @Override
    public void destroy() {
        ViewGroup parent = (ViewGroup) adView.getParent();
        if(parent != null) {
            parent.removeView(adView);
        }
        adView.destroy();
    }

    @Override
    public void adReceived(AppLovinAd ad) {
        adView.setVisibility(View.VISIBLE);
        if(listener != null) {
            // Reports the configured width, since the BANNER size carries only a height.
            listener.onLoaded(this, width, size.getHeight());
        }
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        if(listener != null) {
            // The SDK gives only an error code, so the message is a fixed label.
            listener.onLoadFailed(this, errorCode, "failedToReceiveAd");
        }
    }
}

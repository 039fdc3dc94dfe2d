/*
 * Adapts an InMobi banner to BannerAd, with this object serving as the banner's event listener.
 * The constructor creates the banner hidden, and setContainer adds it to the container at 300 by
 * 250 dp. load starts a request; success makes the banner visible and reports 300 by 250, while
 * failure passes the status message on. destroy detaches the view and stops refreshing.
 */
package ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBannerAd extends BannerAdEventListener implements BannerAd {
    private final String key;
    private final InMobiBanner banner;
    private BannerListener listener;

    /**
     * The banner starts as GONE, so it takes no space in the container until a load succeeds.
     */
    public InMobiBannerAd(Context context, String key, long placement) {
        this.key = key;
        banner = new InMobiBanner(context, placement);
        banner.setListener(this);
        banner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF);
        banner.setVisibility(View.GONE);
     }

    /**
     * Both limits must hold: 320 by 250 passes, while 320 by 50 fails because its height is under
     * 250.
     */
    public static boolean isValidSize(int width, int height) {
        return width >= 300 && height >= 250;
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
        banner.load();
    }

    @Override
    public void setContainer(ViewGroup container) {
        DisplayMetrics metrics = container.getContext().getResources().getDisplayMetrics();

        // Converts 300 by 250 dp to pixels; at a density of 2.0 this gives 600 by 500, which is
        // truncated to int.
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, metrics);
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, metrics);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int)width, (int)height);
        // The banner view itself is added, so it can belong to only one container at a time;
        // destroy removes it from whichever parent holds it.
        container.addView(banner, params);
    }

    @Override
    public void destroy() {
        // Detaches the view first, then turns off auto refresh and pauses the banner.
        ViewGroup parent = (ViewGroup) banner.getParent();
        if(parent != null) {
            parent.removeView(banner);
        }
        banner.setEnableAutoRefresh(false);
        banner.pause();
    }

    @Override
    public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus status) {
        super.onAdLoadFailed(inMobiBanner, status);
        if(listener != null) {
            // The status carries no numeric code here, so -1 is passed along with its message.
            listener.onLoadFailed(this, -1, status.getMessage());
        }
    }

    @Override
    public void onAdLoadSucceeded(InMobiBanner inMobiBanner, AdMetaInfo adMetaInfo) {
        super.onAdLoadSucceeded(inMobiBanner, adMetaInfo);
        // The banner becomes visible only now; it then reports the fixed 300 by 250 dp size it was
        // laid out at.
        banner.setVisibility(View.VISIBLE);
        if(listener != null) {
            listener.onLoaded(this, 300, 250);
        }
    }
}

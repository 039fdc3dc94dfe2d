/* Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk.api, PAG API; not served): a banner ad.
 * A load answers on the main looper (see PAGSdk.loadError) with an ad whose view is a plain View of the requested
 * size. */
package com.bytedance.sdk.openadsdk.api.banner;

import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

public class PAGBannerAd {
    private View bannerView;

    private PAGBannerAd(View bannerView) {
        this.bannerView = bannerView;
    }

    public static void loadAd(String placementId, PAGBannerRequest request, PAGBannerAdLoadListener listener) {
        Integer error = PAGSdk.loadError;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                listener.onError(error, "No ad for " + placementId);
                return;
            }
            View view = new View(PAGSdk.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(px(view, request.getSize().getWidth()), px(view, request.getSize().getHeight())));
            listener.onAdLoaded(new PAGBannerAd(view));
        });
    }

    private static int px(View view, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, view.getResources().getDisplayMetrics()));
    }

    public View getBannerView() {
        return bannerView;
    }

    public void destroy() {
        bannerView = null;
    }
}

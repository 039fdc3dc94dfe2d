/* Stand-in for the InMobi SDK (com.inmobi, 9.x API; not served): a native ad: its assets and primary view.
 * A load answers on the main looper (see InMobiSdk.loadError) with a plain text-only ad (no icon URL, no rating);
 * a destroyed ad reports nothing more. */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.inmobi.ads.listeners.NativeAdEventListener;
import com.inmobi.sdk.InMobiSdk;

public class InMobiNative {
    private final long placementId;
    private final NativeAdEventListener listener;
    private boolean destroyed;

    public InMobiNative(Context context, long placementId, NativeAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        InMobiAdRequestStatus.StatusCode error = InMobiSdk.loadError;
        destroyed = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            if (error == null) listener.onAdLoadSucceeded(this, new AdMetaInfo());
            else listener.onAdLoadFailed(this, new InMobiAdRequestStatus(error));
        });
    }

    public void destroy() {
        destroyed = true;
    }

    public String getAdTitle() {
        // The assets are fixed, unlike InMobi, which gives those of the served ad.
        return "Ad";
    }

    public String getAdDescription() {
        return "Placement " + placementId;
    }

    public String getAdCtaText() {
        return "Open";
    }

    public String getAdIconUrl() {
        return null;
    }

    public float getAdRating() {
        return 0;
    }

    /** The primary view is a plain view of the given width in px. */
    public View getPrimaryViewOfWidth(Context context, View convertView, ViewGroup parent, int width) {
        View view = new View(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /** The stand-in has no landing page. */
    public void reportAdClickAndOpenLandingPage() {
    }
}

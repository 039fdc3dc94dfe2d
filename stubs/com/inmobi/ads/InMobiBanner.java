/* Stand-in for the InMobi SDK (com.inmobi, 9.x API; not served): a banner view.
 * A load answers on the main looper (see InMobiSdk.loadError); a paused banner reports nothing more. */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;

public class InMobiBanner extends RelativeLayout {
    public enum AnimationType { ANIMATION_OFF }

    private BannerAdEventListener listener;
    private boolean paused;

    public InMobiBanner(Context context, long placementId) {
        // The placement ID is ignored; each load answers as InMobiSdk.loadError says.
        super(context);
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /** The stand-in never animates. */
    public void setAnimationType(AnimationType type) {
    }

    /** The stand-in never refreshes. */
    public void setEnableAutoRefresh(boolean enabled) {
    }

    public void load() {
        InMobiAdRequestStatus.StatusCode error = InMobiSdk.loadError;
        paused = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paused || listener == null) return;
            if (error == null) listener.onAdLoadSucceeded(this, new AdMetaInfo());
            else listener.onAdLoadFailed(this, new InMobiAdRequestStatus(error));
        });
    }

    public void pause() {
        paused = true;
    }
}

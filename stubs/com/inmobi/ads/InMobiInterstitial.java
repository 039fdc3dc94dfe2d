/* Stand-in for the InMobi SDK (com.inmobi, 9.x API; not served): a full-screen ad.
 * A load answers on the main looper (see InMobiSdk.loadError); show() plays the ad to its end on the main looper:
 * the rewards unlock, then the ad is dismissed. */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;

public class InMobiInterstitial {
    private final InterstitialAdEventListener listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        InMobiAdRequestStatus.StatusCode error = InMobiSdk.loadError;
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = error == null;
            if (ready) listener.onAdLoadSucceeded(this, new AdMetaInfo());
            else listener.onAdLoadFailed(this, new InMobiAdRequestStatus(error));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!ready) {
                listener.onAdDisplayFailed(this);
                return;
            }
            ready = false;
            // No display events come before the reward, unlike InMobi, whose ad is first
            // displayed.
            listener.onRewardsUnlocked(this, new HashMap<>());
            listener.onAdDismissed(this);
        });
    }
}

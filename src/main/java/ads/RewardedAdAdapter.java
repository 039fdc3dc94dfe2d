/*
 * Adapts a Google rewarded ad to InterstitialAd, with this object acting as both the load callback
 * and the reward listener. load starts an asynchronous request, and onAdLoaded keeps the ad and
 * attaches the full-screen callback, which makes isReady true. show clears the reward flag and
 * displays the ad; earning the reward sets the flag. On dismissal or a show failure the ad is
 * dropped and the listener receives either the flag or the error. Each loaded ad is shown once, so
 * load must run again before the next show.
 */
package ads;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

@SuppressLint("VisibleForTests")
public class RewardedAdAdapter
        extends RewardedAdLoadCallback
        implements InterstitialAd, OnUserEarnedRewardListener {

    /**
     * Used both to request the ad and to show it.
     */
    private final Activity activity;
    private final String key;
    private final String adUnitId;

    /**
     * Non-null from a successful load until the ad is dismissed, fails to show, or destroy runs;
     * isReady reports exactly this.
     */
    private RewardedAd rewardedAd;
    private InterstitialListener listener;
    /**
     * Set when the reward is earned and cleared when an ad is shown, so each dismissal reports
     * only its own ad's reward.
     */
    private boolean rewarded;

    public RewardedAdAdapter(Activity activity, String key, String adUnitId) {
        this.activity = activity;
        this.key = key;
        this.adUnitId = adUnitId;
    }

    /**
     * Both paths detach the callback and drop the ad before notifying the listener, so isReady is
     * already false when the listener runs and it can start a new load.
     */
    private final FullScreenContentCallback callback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            if(rewardedAd != null) {
                rewardedAd.setFullScreenContentCallback(null);
                rewardedAd = null;
            }

            if(listener != null) {
                // Passes false when the user closed the ad before earning the reward.
                listener.onRewarded(RewardedAdAdapter.this, rewarded);
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            if(rewardedAd != null) {
                rewardedAd.setFullScreenContentCallback(null);
                rewardedAd = null;
            }

            if(listener != null) {
                listener.onShowFailed(RewardedAdAdapter.this, adError.getCode(), adError.getMessage());
            }
        }
    };

    // InterstitialAd
    @Override
    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }


    // RewardedAdLoadCallback
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        if (listener != null) {
            // Forwards the SDK's code and message. rewardedAd is not touched, so an ad loaded
            // earlier stays ready.
            listener.onLoadFailed(this, loadAdError.getCode(), loadAdError.getMessage());
        }
    }

    // OnUserEarnedRewardListener
    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        // The reward item's amount and type are not used; the listener hears about the reward only
        // when the ad is dismissed.
        rewarded = true;
    }

    @Override
    public void destroy() {
        // Drops the ad without notifying the listener; load can still be called afterwards.
        if(rewardedAd != null) {
            rewardedAd.setFullScreenContentCallback(null);
            rewardedAd = null;
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void onAdLoaded(RewardedAd ad) {
        super.onAdLoaded(ad);

        // Attaching the callback here means each stored ad reports its dismissal or show failure
        // through it.
        ad.setFullScreenContentCallback(callback);
        this.rewardedAd = ad;


        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    @Override
    public boolean isReady() {
        return rewardedAd != null;
    }

    @Override
    public void load() {
        AdRequest request = new AdRequest.Builder().build();
        // Each call sends a new request without checking for one in progress; every onAdLoaded
        // overwrites the stored ad, so the last to arrive wins.
        RewardedAd.load(activity, adUnitId, request, this);
    }

    @Override
    public void show() {
        if (rewardedAd != null) {
            // Reset before showing, so a reward from an earlier showing is not reported for this
            // one.
            rewarded = false;
            rewardedAd.show(activity, this);
        } else {
            if (listener != null) {
                // Reported synchronously with -1 when nothing is loaded; in this case no reward or
                // dismissal callback follows.
                listener.onShowFailed(this, -1, "Ad is NULL");
            }
        }
    }
}

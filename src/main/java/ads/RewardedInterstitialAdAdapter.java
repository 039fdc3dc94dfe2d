/*
 * Adapts a Google rewarded interstitial ad to InterstitialAd, with this object serving as the load
 * callback and as the reward listener. load requests an ad asynchronously. onAdLoaded stores it
 * with the full-screen callback attached, which makes isReady true. show resets the reward flag
 * and displays the stored ad, and onUserEarnedReward sets the flag. When the ad is dismissed or
 * fails to show, the callback drops the ad and reports the flag or the error, so every show needs
 * a fresh load first.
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
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

@SuppressLint("VisibleForTests")
public class RewardedInterstitialAdAdapter
        extends RewardedInterstitialAdLoadCallback
        implements InterstitialAd, OnUserEarnedRewardListener {

    /**
     * Needed both for the load request and for show.
     */
    private final Activity activity;
    private final String key;
    private final String adUnitId;

    /**
     * Holds the loaded ad only until it is dismissed, fails to show, or is destroyed; isReady is
     * true exactly while it is non-null.
     */
    private RewardedInterstitialAd rewardedInterstitialAd;
    private InterstitialListener listener;
    /**
     * Set when the reward is earned and cleared when an ad is shown, so each dismissal reports
     * only its own ad's reward.
     */
    private boolean rewarded;

    public RewardedInterstitialAdAdapter(Activity activity, String key, String adUnitId) {
        this.activity = activity;
        this.key = key;
        this.adUnitId = adUnitId;
    }

    /**
     * Each path detaches the callback and clears the reference before notifying the listener, so a
     * shown ad is never reused and the listener may start the next load right away.
     */
    private final FullScreenContentCallback callback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            if(rewardedInterstitialAd != null) {
                rewardedInterstitialAd.setFullScreenContentCallback(null);
                rewardedInterstitialAd = null;
            }

            if(listener != null) {
                // The flag is false if the user left before the reward was earned.
                listener.onRewarded(RewardedInterstitialAdAdapter.this, rewarded);
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            if(rewardedInterstitialAd != null) {
                rewardedInterstitialAd.setFullScreenContentCallback(null);
                rewardedInterstitialAd = null;
            }

            if(listener != null) {
                // Passes on the SDK's code and message for the show failure.
                listener.onShowFailed(RewardedInterstitialAdAdapter.this, adError.getCode(), adError.getMessage());
            }
        }
    };

    // InterstitialAd
    @Override
    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }


    // RewardedInterstitialAdLoadCallback
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        if (listener != null) {
            // Leaves any previously loaded ad in place, so a failed reload does not change
            // isReady.
            listener.onLoadFailed(this, loadAdError.getCode(), loadAdError.getMessage());
        }
    }

    // OnUserEarnedRewardListener
    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        // Only the fact of a reward is recorded; the item's type and amount are ignored.
        rewarded = true;
    }

    @Override
    public void destroy() {
        // Clears the ad silently; no listener callback is made.
        if(rewardedInterstitialAd != null) {
            rewardedInterstitialAd.setFullScreenContentCallback(null);
            rewardedInterstitialAd = null;
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void onAdLoaded(RewardedInterstitialAd ad) {
        super.onAdLoaded(ad);

        // Every stored ad gets the shared callback, which is what later clears the reference.
        ad.setFullScreenContentCallback(callback);
        this.rewardedInterstitialAd = ad;

        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    @Override
    public boolean isReady() {
        return rewardedInterstitialAd != null;
    }

    @Override
    public void load() {
        AdRequest request = new AdRequest.Builder().build();
        // No in-progress check is made, so overlapping calls each send a request and each
        // successful one replaces the stored ad.
        RewardedInterstitialAd.load(activity, adUnitId, request, this);
    }

    @Override
    public void show() {
        if (rewardedInterstitialAd != null) {
            // Cleared first, so the value reported on dismissal reflects only this showing.
            rewarded = false;
            rewardedInterstitialAd.show(activity, this);
        } else {
            if (listener != null) {
                // With no ad loaded, failure -1 is reported at once and no dismissal or reward
                // callback follows.
                listener.onShowFailed(this, -1, "Ad is NULL");
            }
        }
    }
}

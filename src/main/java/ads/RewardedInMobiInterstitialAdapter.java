/*
 * Wraps an InMobi interstitial as a rewarded ad: it records whether the SDK unlocked rewards
 * during a show and reports that flag to the listener when the ad is dismissed. The adapter is the
 * SDK event listener passed in at construction. Each show clears the flag, the rewards-unlocked
 * callback sets it, and dismissal reads it, so that order decides what the listener sees. Load and
 * display failures are forwarded with codes -1 and -2.
 */
package ads;

import android.content.Context;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Map;

public class RewardedInMobiInterstitialAdapter extends InterstitialAdEventListener implements InterstitialAd
{
    public final String key;
    public final InMobiInterstitial interstitial;
    public InterstitialListener listener;
    /**
     * This flag is per show. It is reset in show, and dismissal delivers it unchanged.
     */
    public boolean rewarded;

    public RewardedInMobiInterstitialAdapter(Context context, String key, long placementId)
    {
        this.key = key;
        interstitial = new InMobiInterstitial(context, placementId, this);
    }

    @Override
    public void setListener(InterstitialListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onAdLoadFailed(InMobiInterstitial interstitial, InMobiAdRequestStatus requestStatus)
    {
        super.onAdLoadFailed(interstitial, requestStatus);
        if (listener != null)
            listener.onLoadFailed(this, -1, requestStatus.getMessage());
    }

    @Override
    public void onAdLoadSucceeded(InMobiInterstitial interstitial, AdMetaInfo adMetaInfo)
    {
        super.onAdLoadSucceeded(interstitial, adMetaInfo);
        if (listener != null)
            listener.onLoaded(this);
    }

    @Override
    public void onRewardsUnlocked(InMobiInterstitial interstitial, Map<Object, Object> rewards)
    {
        super.onRewardsUnlocked(interstitial, rewards);
        // The reward map is not passed on. The listener only learns whether some reward was
        // unlocked, not what or how much.
        this.rewarded = true;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    @Override
    public boolean isReady()
    {
        return interstitial.isReady();
    }

    @Override
    public void load()
    {
        interstitial.load();
    }

    @Override
    public void onAdDismissed(InMobiInterstitial interstitial)
    {
        super.onAdDismissed(interstitial);
        // This reports true only if onRewardsUnlocked fired after the last show call. Closing
        // early reports false.
        if (listener != null)
            listener.onRewarded(this, rewarded);
    }

    @Override
    public void onAdDisplayFailed(InMobiInterstitial interstitial)
    {
        super.onAdDisplayFailed(interstitial);
        if (listener != null)
            listener.onShowFailed(this, -2, "onAdDisplayFailed");
    }

    @Override
    public void show()
    {
        // The flag is cleared before the SDK shows the ad, so a reward from an earlier show cannot
        // leak into this one.
        rewarded = false;
        interstitial.show();
    }


    @Override
    public void destroy()
    {
    }
}

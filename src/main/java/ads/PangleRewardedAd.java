/*
 * Adapts a Pangle rewarded ad to the InterstitialAd contract and reports whether the user earned
 * the reward. load() requests the ad, onAdLoaded() keeps it and registers for interaction events,
 * show() clears the reward flag and presents the ad, onUserEarnedReward() sets the flag, and
 * onAdDismissed() passes the flag to the listener's onRewarded.
 */
package ads;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest;

public class PangleRewardedAd implements InterstitialAd, PAGRewardedAdLoadListener, PAGRewardedAdInteractionListener {

	/**
	 * Construction
	 */

	final private String key;
	final private String adUnitId;

	final private Activity activity;
	private PAGRewardedAd rewardedAd;
	private InterstitialAd.InterstitialListener listener;
	/**
	 * True once a reward is earned during the current showing; it is read when the ad is
	 * dismissed.
	 */
	private boolean rewarded;

	public PangleRewardedAd(Activity activity, String key, String adUnitId)
	{
		this.activity = activity;
		this.key = key;
		this.adUnitId = adUnitId;
	}

	/**
	 * InterstitialAd
	 */

	@Override
    public void setListener(InterstitialListener listener)
    {
	    this.listener = listener;
    }

	/**
	 * PAGRewardedAdInteractionListener
	 */

	@Override
	public void onAdClicked()
	{
	}

	@Override
	public void onAdDismissed()
	{
		// The shown ad is dropped on dismissal, so isReady() stays false until another load()
		// succeeds.
		if (rewardedAd != null) {
			rewardedAd.setAdInteractionListener(null);
			rewardedAd = null;
		}
		// The flag is cleared when the ad is shown, so it reflects only the reward of this showing.
		if (listener != null) listener.onRewarded(this, rewarded);
	}

	@Override
	public void onAdShowed()
	{
	}

	@Override
	public void onUserEarnedReward(PAGRewardItem pagRewardItem)
	{
		rewarded = true;
	}

	/**
	 * A failed reward changes nothing, so dismissal reports false unless a reward was earned
	 * earlier in the same showing.
	 */
	@Override
	public void onUserEarnedRewardFail(int code, String message)
	{
	}

	/**
	 * PAGRewardedAdLoadListener
	 */

	@Override
	public void onAdLoaded(PAGRewardedAd pagRewardedAd)
	{
		pagRewardedAd.setAdInteractionListener(this);
		rewardedAd = pagRewardedAd;
		if (listener != null) listener.onLoaded(this);
	}

	@Override
	public void onError(int code, String message)
	{
		if (listener != null) listener.onLoadFailed(this, code, message);
	}

	/**
	 * InterstitialAd
	 */
 
	@Override
	public void destroy()
	{
		// Detaches this object from the ad and forgets it; the reward flag is left as is.
		if (rewardedAd != null) {
			rewardedAd.setAdInteractionListener(null);
			rewardedAd = null;
		}
	}

	@Override
	public String getKey()
	{
		return key;
	}

	@Override
	public boolean isReady()
	{
		return rewardedAd != null;
	}

	@Override
	public void load()
	{
		PAGRewardedRequest rewardedRequest = new PAGRewardedRequest();
		PAGRewardedAd.loadAd(adUnitId, rewardedRequest, this);
	}

	@Override
	public void show()
	{
		if (rewardedAd != null) {
			rewarded = false;
			rewardedAd.show(activity);
		} else {
			// With no ad held, show failure is reported with code -1 and the flag is left
			// untouched.
			if (listener != null) listener.onShowFailed(this, -1, "Ad is NULL");
		}
	}
}

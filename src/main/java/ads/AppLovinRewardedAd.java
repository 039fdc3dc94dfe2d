/*
 * Wraps one AppLovin incentivized ad for a zone. The SDK object is created once per adapter and
 * holds the loaded ad itself, so isReady() and show() ask it directly. load() preloads with this
 * object as the load listener. show() clears the rewarded flag and shows with this object as the
 * reward and display listener. userRewardVerified sets the flag, and adHidden reports its value.
 * destroy() only drops the listener.
 */
package ads;

import android.app.Activity;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.Map;

/**
 * Wraps one AppLovin rewarded (incentivized) ad of a zone; the reward is reported when the ad is
 * dismissed.
 */
public class AppLovinRewardedAd implements InterstitialAd, AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdRewardListener {

	/**
	 * Construction
	 */

	final private String key;
	final private Activity activity;
	/**
	 * Created once in the constructor and reused for every preload and show.
	 */
	final private AppLovinIncentivizedInterstitial rewardedAd;

	private InterstitialAd.InterstitialListener listener;
	/**
	 * Set when the reward is verified and passed on when the ad is dismissed.
	 */
	private boolean rewarded;

	public AppLovinRewardedAd(Activity activity, String key, String zoneId)
	{
		this.activity = activity;
		this.key = key;
		rewardedAd = AppLovinIncentivizedInterstitial.create(zoneId, AppLovinSdk.getInstance(activity));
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
	 * AppLovinAdDisplayListener
	 */

	@Override
	public void adDisplayed(AppLovinAd appLovinAd)
	{
	}

	@Override
	public void adHidden(AppLovinAd appLovinAd)
	{
		// The flag is autoboxed; it is false when the ad closes without a verified reward.
		if (listener != null) listener.onRewarded(this, rewarded);
	}

	/**
	 * AppLovinAdRewardListener
	 */

	@Override
	public void userRewardVerified(AppLovinAd appLovinAd, Map<String, String> map)
	{
		// Only verification sets the flag; over-quota, rejected and failed validation leave it
		// false.
		rewarded = true;
	}

	@Override
	public void userOverQuota(AppLovinAd appLovinAd, Map<String, String> map)
	{
	}

	@Override
	public void userRewardRejected(AppLovinAd appLovinAd, Map<String, String> map)
	{
	}

	@Override
	public void validationRequestFailed(AppLovinAd appLovinAd, int code)
	{
	}

	/**
	 * AppLovinAdLoadListener
	 */

	@Override
	public void adReceived(AppLovinAd appLovinAd)
	{
		if (listener != null) listener.onLoaded(this);
	}

	@Override
	public void failedToReceiveAd(int code)
	{
		if (listener != null) listener.onLoadFailed(this, code, "failedToReceiveAd");
	}

	/**
	 * InterstitialAd
	 */

	@Override
	public void destroy()
	{
		// The SDK object can't be released; dropping the listener stops later callbacks.
		listener = null;
	}

	@Override
	public String getKey()
	{
		return key;
	}

	@Override
	public boolean isReady()
	{
		return rewardedAd.isAdReadyToDisplay();
	}

	@Override
	public void load()
	{
		// The outcome arrives in adReceived or failedToReceiveAd below.
		rewardedAd.preload(this);
	}

	@Override
	public void show()
	{
		if (rewardedAd.isAdReadyToDisplay()) {
			// The flag is reset before each show, so a reward verified for an earlier showing is
			// not reported again.
			rewarded = false;
			// This object receives reward and display events; no listener is passed for the third
			// argument.
			rewardedAd.show(activity, this, null, this);
		} else {
			if (listener != null) listener.onShowFailed(this, -1, "Ad is NULL");
		}
	}
}

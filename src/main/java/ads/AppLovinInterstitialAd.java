/*
 * Wraps one AppLovin interstitial zone. load() asks the SDK's ad service for the zone's next ad,
 * and adReceived keeps it, which makes isReady() true. show() renders the kept ad in a new dialog,
 * with this object as its display listener. adHidden then drops the ad and reports the dismissal
 * with a null reward.
 */
package ads;

import android.app.Activity;

import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * Wraps one AppLovin interstitial of a zone. isReady() is true from a successful load until
 * dismissal or destroy().
 */
public class AppLovinInterstitialAd implements InterstitialAd, AppLovinAdLoadListener, AppLovinAdDisplayListener {

	/**
	 * Construction
	 */

	final private String key;
	final private String zoneId;
	final private Activity activity;

	/**
	 * Set only by adReceived; cleared by adHidden and destroy().
	 */
	private AppLovinAd ad;
	private InterstitialAd.InterstitialListener listener;

	public AppLovinInterstitialAd(Activity activity, String key, String zoneId)
	{
		this.activity = activity;
		this.key = key;
		this.zoneId = zoneId;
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
		// Dropping the ad on dismissal makes isReady() false, so a shown ad is not reused.
		ad = null;
		// The reward is null because an interstitial grants none, the same convention the AdMob
		// interstitial uses.
		if (listener != null) listener.onRewarded(this, null);
	}

	/**
	 * AppLovinAdLoadListener
	 */

	@Override
	public void adReceived(AppLovinAd appLovinAd)
	{
		ad = appLovinAd;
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
		ad = null;
	}

	@Override
	public String getKey()
	{
		return key;
	}

	@Override
	public boolean isReady()
	{
		return ad != null;
	}

	@Override
	public void load()
	{
		// The result arrives in adReceived or failedToReceiveAd, because this object is the load
		// listener.
		AppLovinSdk.getInstance(activity).getAdService().loadNextAdForZoneId(zoneId, this);
	}

	@Override
	public void show()
	{
		if (ad != null) {
			// A new dialog is created on each show; registering this object as the display
			// listener is what makes adHidden fire and clear the ad.
			AppLovinInterstitialAdDialog dialog = com.applovin.adview.AppLovinInterstitialAd.create(AppLovinSdk.getInstance(activity), activity);
			dialog.setAdDisplayListener(this);
			dialog.showAndRender(ad);
		} else {
			if (listener != null) listener.onShowFailed(this, -1, "Ad is NULL");
		}
	}
}

/*
 * Adapts a Pangle interstitial to the InterstitialAd contract. load() requests the ad,
 * onAdLoaded() keeps it and registers this object for interaction events, and show() presents it
 * on the activity given at construction. Dismissal reports onRewarded with null, since an
 * interstitial has no reward result.
 */
package ads;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;

public class PangleInterstitialAd implements InterstitialAd, PAGInterstitialAdLoadListener, PAGInterstitialAdInteractionListener {

	/**
	 * Construction
	 */

	final private String key;
	final private String adUnitId;
	final private Activity activity;

	private PAGInterstitialAd interstitialAd;
	private InterstitialAd.InterstitialListener listener;

	public PangleInterstitialAd(Activity activity, String key, String adUnitId)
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
	 * PAGInterstitialAdInteractionListener
	 */

	@Override
	public void onAdClicked()
	{
	}

	@Override
	public void onAdDismissed()
	{
		// Dismissal drops the ad, so isReady() turns false and a new load() is needed before the
		// next show().
		if (interstitialAd != null) {
			interstitialAd.setAdInteractionListener(null);
			interstitialAd = null;
		}
		if (listener != null) listener.onRewarded(this, null);
	}

	@Override
	public void onAdShowed()
	{
	}

	/**
	 * PAGInterstitialAdLoadListener
	 */

	@Override
	public void onAdLoaded(PAGInterstitialAd pagInterstitialAd)
	{
		// The interaction listener is attached here, before the ad can be shown, so that dismissal
		// reaches onAdDismissed().
		pagInterstitialAd.setAdInteractionListener(this);
		interstitialAd = pagInterstitialAd;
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
		// Detaches this object from the ad and forgets it, leaving isReady() false.
		if (interstitialAd != null) {
			interstitialAd.setAdInteractionListener(null);
			interstitialAd = null;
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
		return interstitialAd != null;
	}

	@Override
	public void load()
	{
		PAGInterstitialRequest request = new PAGInterstitialRequest();
		PAGInterstitialAd.loadAd(adUnitId, request, this);
	}

	@Override
	public void show()
	{
		if (interstitialAd != null) {
			interstitialAd.show(activity);
		} else {
			// With no ad held, the failure is reported with code -1 instead of calling the SDK.
			if (listener != null) listener.onShowFailed(this, -1, "Ad is NULL");
		}
	}
}

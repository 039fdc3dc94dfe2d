/*
 * Wraps an InMobi interstitial behind the InterstitialAd interface and forwards the SDK's load,
 * dismiss and display-failure callbacks to a single InterstitialListener. The adapter is itself
 * the SDK event listener, passed in when the SDK object is built, so every callback lands here.
 * load, show and isReady simply delegate to that object. Events are not buffered, so a listener
 * set after an event fires never sees it.
 */
package ads;

import android.content.Context;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;

public class InMobiInterstitialAdapter extends InterstitialAdEventListener implements InterstitialAd
{
	public final String key;
	public final InMobiInterstitial interstitial;
	public InterstitialListener listener;

	public InMobiInterstitialAdapter(Context context, String key, long placementId)
	{
		this.key = key;
		interstitial = new InMobiInterstitial(context, placementId, this);
	}

	@Override
	public void setListener(InterstitialAd.InterstitialListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onAdLoadFailed(InMobiInterstitial interstitial, InMobiAdRequestStatus requestStatus)
	{
		super.onAdLoadFailed(interstitial, requestStatus);
		// Load failures use code -1 and display failures use -2, so a listener can tell the two
		// apart for the same ad.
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
		// Closing a plain interstitial is reported through onRewarded with a null reward, so the
		// listener gets one completion signal and no reward value.
		if (listener != null)
			listener.onRewarded(this, null);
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
		interstitial.show();
	}


	@Override
	public void destroy()
	{
	}
}

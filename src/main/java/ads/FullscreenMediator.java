/*
 * Loads one fullscreen ad at a time by walking an ordered list of network keys, moving to the next
 * key whenever a network is unusable or its load fails. load() starts the walk, tryLoadNext()
 * builds the adapter for the next usable entry and marks it pending, and that adapter reports back
 * through the InterstitialListener methods, which either make it current or continue the walk.
 * Results reach the app through FullscreenCallback. show() displays the current ad only while it
 * is ready and fresh enough, and releaseAds() destroys what is held.
 */
package ads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.applovin.sdk.AppLovinSdk;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.inmobi.sdk.InMobiSdk;

@SuppressWarnings("WeakerAccess")
public class FullscreenMediator implements InterstitialAd.InterstitialListener
{
	/**
	 * FullscreenMediator.FullscreenCallback
	 */

	public interface FullscreenCallback
	{
		void onAllFailed();
		void onLoaded();
		void onShowFailed();
		void onClosed(Boolean rewarded);
	}

	/**
	 * FullscreenMediator implementations
	 */

	private static final long PRELOAD_TIME_FOCUS_MS = 30 * 60 * 1000L;
	/**
	 * load() reuses a ready ad only if it loaded within the 30-minute window above, while show()
	 * accepts one up to this 60-minute age; an ad loaded 45 minutes ago is still shown by show()
	 * but is replaced by the next load().
	 */
	private static final long PRELOAD_TIME_NOFOCUS_MS = 60 * 60 * 1000L;

	private final static String LOG_TAG = "MediationFullscreen";

    private final AdContext host;
	private final FullscreenCallback callback;

	/**
	 * Priority-ordered keys from the latest load() that started a walk; findNextNetwork() reads
	 * the entry after the last one tried.
	 */
	private String[] networkKeys;
	private InterstitialAd currentAd;
	/**
	 * The ad whose load was started most recently; callbacks from any other non-current ad are
	 * treated as stale. It is not cleared on success, so it may equal currentAd.
	 */
	private InterstitialAd pendingAd;
	private long loadedAt;

	public FullscreenMediator(AdContext host, FullscreenCallback callback)
	{
		this.host = host;
		this.callback = callback;
	}

    @Override
    public void onLoadFailed(InterstitialAd ad, int errorCode, String errorMessage)
    {
    	// A failed ad other than the current one is destroyed; if it is also not the pending one,
    	// its result belongs to an abandoned walk and is dropped.
    	if (ad != currentAd) {
    		ad.destroy();
    		if (ad != pendingAd) return;
	    }
		if (isActivityInvalid()) {
			callback.onAllFailed();
		} else {
			tryLoadNext(ad.getKey(), errorCode, errorMessage);
		}
    }

    @Override
    public void onLoaded(InterstitialAd ad)
    {
	    InterstitialAd oldCurrentAd = currentAd;
	    // Results from ads that are neither current nor pending are stale: the ad is destroyed and
	    // nothing is reported.
	    if (oldCurrentAd != ad && pendingAd != ad) {
		    ad.destroy();
		    return;
	    }
	    // A newly loaded ad replaces the previous current one, which is destroyed; the same ad
	    // loading again keeps its object.
	    if ((oldCurrentAd != null) && (oldCurrentAd != ad))
	    	oldCurrentAd.destroy();

        currentAd = ad;
	    loadedAt = System.currentTimeMillis();

	    // The ad is stored before this check, so it stays current even though onAllFailed is
	    // reported.
	    if (isActivityInvalid()) {
	    	callback.onAllFailed();
	    	return;
	    }

	    logLoaded(ad.getKey());
	    callback.onLoaded();
    }

    @Override
    public void onShowFailed(InterstitialAd ad, int errorCode, String errorMessage)
    {
	    logFailedShow(ad.getKey(), errorCode, errorMessage);
	    callback.onShowFailed();
    }

    @Override
    public void onRewarded(InterstitialAd ad, Boolean rewarded)
    {
	    logClosed(ad.getKey());
	    callback.onClosed(rewarded);
    }

	/**
	 * Returns the type and key of the first parseable entry after the given key, or null. With
	 * keys {a, b, c}: NONE gives a, b gives c, c gives null, and a key not in the list leaves
	 * index at 3, so nothing is returned. The position comes from the first entry equal to the
	 * key.
	 */
	private Pair<InterstitialAd.InterstitialType, String> findNextNetwork(String key)
	{
		String[] networkKeys = this.networkKeys;
		if (networkKeys == null) return null;

		// Locate the given key; the NONE key starts the search before the first entry
		int index = InterstitialAd.InterstitialType.NONE.key.equals(key) ? -1 : 0;
		while (index >= 0 && index < networkKeys.length) {
			if (TextUtils.equals(networkKeys[index], key)) break;
			index++;
		}

		InterstitialAd.InterstitialType type = InterstitialAd.InterstitialType.NONE;
		String networkKey = null;
		// Entries that fromKey rejects are logged and skipped; an entry that maps to NONE ends the
		// search with null.
		while (++index < networkKeys.length) {
			try {
				type = InterstitialAd.InterstitialType.fromKey(networkKeys[index]);
				networkKey = networkKeys[index];
				break;
			} catch (IllegalArgumentException ex) {
				Log.w(LOG_TAG, ex);
			}
		}

		if ((type == InterstitialAd.InterstitialType.NONE) || TextUtils.isEmpty(networkKey))
			return null;

		return Pair.create(type, networkKey);
	}

	@SuppressWarnings("RedundantIfStatement")
	private boolean isActivityInvalid()
	{
       	Activity activity = host.getActivity();
		if (activity == null) return true;
		if (activity.isFinishing()) return true;
		if (activity.isDestroyed()) return true;
		return false;
	}

	private void logClosed(String networkKey)
	{
		Log.v(LOG_TAG, "_onClosed: " + networkKey);
	}

	private void logFailedShow(String networkKey, int errorCode, String errorMessage)
	{
		Log.i(LOG_TAG, "_onFailedShow: " + networkKey + " (" + errorCode + ": " + errorMessage + ")");
	}

	private void logLoaded(String networkKey)
	{
		Log.v(LOG_TAG, "_onLoaded: " + networkKey);
	}

    /**
     * Tries the remaining entries in turn, recursing past an entry with no unit id, a missing SDK
     * setting, an SDK that is not initialised, a bad InMobi id or a type the switch does not
     * build, until an ad starts loading or the list ends.
     */
    private void tryLoadNext(String key, int errorCode, String errorMessage)
    {
	    Log.v(LOG_TAG, "_onFailed: " + key + " (" + errorCode + ": " + errorMessage + ")");
	    Pair<InterstitialAd.InterstitialType, String> info = findNextNetwork(key);
	    if (info == null) {
		    callback.onAllFailed();
		    return;
	    }
	    InterstitialAd.InterstitialType type = info.first;
	    String networkKey = info.second;
	    String networkPlacement = host.resolveUnitId(networkKey);
	    if (TextUtils.isEmpty(networkPlacement)) {
		    tryLoadNext(networkKey, 0, "no value");
		    return;
	    }

	    Log.v(LOG_TAG, "_onFailed: " + key + "; next " + type + "/" + networkKey + "/" + networkPlacement);
	    InterstitialAd interstitialAd = null;
	    switch (type) {
		    case AM_INTERSTITIAL:
			    interstitialAd = new AdMobInterstitialAd(host.getActivity(), networkKey, networkPlacement);
			    break;
		    case AM_REWARDED:
			    interstitialAd = new RewardedAdAdapter(host.getActivity(), networkKey, networkPlacement);
			    break;
		    case AM_REWARDED_INTERSTITIAL:
			    interstitialAd = new RewardedInterstitialAdAdapter(host.getActivity(), networkKey, networkPlacement);
			    break;
		    case AL_INTERSTITIAL:
			    // AppLovin entries are used only when an SDK key resolves to a value and the SDK
			    // reports it is initialised; otherwise the entry is skipped.
			    if (!TextUtils.isEmpty(host.resolveUnitId("APPLOVIN_SDK_KEY"))) {
				    if (AppLovinSdk.getInstance(host.getContext()).isInitialized())
					    interstitialAd = new AppLovinInterstitialAd(host.getActivity(),
							    networkKey, networkPlacement);
				    else
					    Log.i(LOG_TAG, "_onFailed: " + networkKey + ": AppLovin SDK not initialized");
			    }
			    break;
		    case AL_REWARDED:
			    if (!TextUtils.isEmpty(host.resolveUnitId("APPLOVIN_SDK_KEY"))) {
				    if (AppLovinSdk.getInstance(host.getContext()).isInitialized())
					    interstitialAd = new AppLovinRewardedAd(host.getActivity(),
							    networkKey, networkPlacement);
				    else
					    Log.i(LOG_TAG, "_onFailed: " + networkKey + ": AppLovin SDK not initialized");
			    }
			    break;
		    case IM_INTERSTITIAL:
			    // InMobi placements must parse as a positive long; a non-numeric value, or zero or
			    // less, leaves the ad null and skips the entry.
			    if (!TextUtils.isEmpty(host.resolveUnitId("INMOBI_ACCOUNT_ID"))) {
				    if (InMobiSdk.isSDKInitialized()) {
					    try {
						    long imPlacementId = Long.parseLong(networkPlacement);
						    if (imPlacementId > 0) {
							    interstitialAd = new InMobiInterstitialAdapter(host.getContext(),
									    networkKey, imPlacementId);
						    }
					    } catch (NumberFormatException ignored) {
					    }
				    } else {
					    Log.i(LOG_TAG, "_onFailed: " + networkKey + ": InMobi SDK not initialized");
				    }
			    }
			    break;
		    case IM_REWARDED:
			    if (!TextUtils.isEmpty(host.resolveUnitId("INMOBI_ACCOUNT_ID"))) {
				    if (InMobiSdk.isSDKInitialized()) {
					    try {
						    long imPlacementId = Long.parseLong(networkPlacement);
						    if (imPlacementId > 0) {
							    interstitialAd = new RewardedInMobiInterstitialAdapter(host.getActivity(),
									    networkKey, imPlacementId);
						    }
					    } catch (NumberFormatException ignored) {
					    }
				    } else {
					    Log.i(LOG_TAG, "_onFailed: " + networkKey + ": InMobi SDK not initialized");
				    }
			    }
			    break;
		    case PG_INTERSTITIAL:
			    if (!TextUtils.isEmpty(host.resolveUnitId("PANGLE_APPLICATION_ID"))) {
				    if (PAGSdk.isInitSuccess())
					    interstitialAd = new PangleInterstitialAd(host.getActivity(),
							    networkKey, networkPlacement);
				    else
					    Log.i(LOG_TAG, "_onFailed: " + networkKey + ": Pangle SDK not initialized");
			    }
			    break;
		    case PG_REWARDED:
			    if (!TextUtils.isEmpty(host.resolveUnitId("PANGLE_APPLICATION_ID"))) {
				    if (PAGSdk.isInitSuccess())
					    interstitialAd = new PangleRewardedAd(host.getActivity(),
							    networkKey, networkPlacement);
				    else
					    Log.i(LOG_TAG, "_onFailed: " + networkKey + ": Pangle SDK not initialized");
			    }
			    break;
		    case HW_REWARDED:
			    interstitialAd = new FallbackInterstitialAd(host.getActivity(),
					    networkKey, networkPlacement);
			    break;
		    case HW_INTERSTITIAL:
			    interstitialAd = new UnsupportedInterstitialAd(host.getActivity(),
					    networkKey, networkPlacement);
			    break;
	    }
	    // Types the switch does not build, and entries rejected above, move on to the next key.
	    if (interstitialAd == null) {
	    	tryLoadNext(networkKey, 0, "try next...");
		    return;
	    }

	    // The listener is set before load() so the result reaches this mediator, and pendingAd is
	    // set first so that result is not discarded as stale.
	    interstitialAd.setListener(this);
	    pendingAd = interstitialAd;
	    interstitialAd.load();
    }

	/**
	 * Release and load ad material
	 */

	@SuppressWarnings("unused")
    public void releaseAds()
	{
		InterstitialAd pendingAd = this.pendingAd;
		// The pending ad is destroyed separately only when it differs from the current one, so one
		// object is not destroyed twice.
		if ((pendingAd != null) && (pendingAd != currentAd)) {
			pendingAd.destroy();
			this.pendingAd = null;
		}
		if (currentAd != null) {
			currentAd.destroy();
			currentAd = null;
		}
	}

	public void load(String[] networkKeys)
	{
		if (isActivityInvalid()) {
			callback.onAllFailed();
		} else {
			InterstitialAd currentAd = this.currentAd;
			// A ready current ad loaded under 30 minutes ago is reported at once, without
			// replacing networkKeys or starting a new walk.
			if ((currentAd != null) && currentAd.isReady() && (loadedAt > System.currentTimeMillis() - PRELOAD_TIME_FOCUS_MS)) {
				callback.onLoaded();
			} else {
				this.networkKeys = networkKeys;
				tryLoadNext(InterstitialAd.InterstitialType.NONE.key, 0, "loading...");
			}
		}
	}

	/**
	 * Show ad material
	 */

	public boolean show()
	{
		if (isActivityInvalid()) {
			callback.onShowFailed();
			return false;
		}
		InterstitialAd currentAd = this.currentAd;
		if ((currentAd == null) || !currentAd.isReady() || (loadedAt <= System.currentTimeMillis() - PRELOAD_TIME_NOFOCUS_MS)) {
			callback.onShowFailed();
			return false;
		}
		currentAd.show();
		return true;
	}
}

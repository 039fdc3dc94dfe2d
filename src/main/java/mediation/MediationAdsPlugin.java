/*
 * Connects a Flutter method channel to several ad SDKs and to a banner platform view factory. On
 * engine attach it wraps the application context in an ActivityContext, installs onMethodCall and
 * registers the "BannerView" factory, while the activity callbacks keep the current activity in
 * that holder. The "initialize" call starts each SDK whose key is configured on the first call and
 * only refreshes consent on later calls. Interstitial and rewarded ads each get one lazily created
 * FullscreenMediator plus two pending Results, one for load and one for show, which are answered
 * from the mediator's callbacks. Banner sizes received as the SizeListener are sent back to Dart
 * as "bannerLoaded".
 */
package mediation;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import ads.AdContext;
import ads.FullscreenMediator;

/**
 * Bridges the "com.renvezo/mediation_ads" channel to the ad SDKs, keeping one pending Flutter
 * result per load and per show for interstitial and rewarded ads.
 */
public class MediationAdsPlugin implements FlutterPlugin, ActivityAware, BannerViewFactory.SizeListener {

	/**
	 * Created in onAttachedToEngine and shared with the banner factory and both mediators, so
	 * activity changes made here reach all of them.
	 */
	public ActivityContext contextHolder;

	/**
	 * True until the first initializeSdks call completes; later calls take the consent-update
	 * branches.
	 */
	public boolean initPending = true;

	/**
	 * Null after engine detach, which onBannerSized checks before sending.
	 */
	public MethodChannel channel;

	/**
	 * Created on the first loadInterstitial and kept after clearInterstitial, which only releases
	 * its ads.
	 */
	public FullscreenMediator interstitialAd;

	/**
	 * Created on the first loadRewarded and kept after clearRewarded, like interstitialAd.
	 */
	public FullscreenMediator rewardedAd;

	public static void log(String message) {
		Log.v("MediationAdsPlugin", message);
	}

	@Override
	public void onBannerSized(int viewId, int widthDp, int heightDp) {
		log("onLoaded: #" + viewId + "; size " + widthDp + 'x' + heightDp + "; channel " + (channel != null ? "!=" : "==") + " null");
		// After detach there is no channel, so the size report is dropped.
		if (channel == null)
			return;
		Map<String, Object> args = new HashMap<>(3);
		args.put("viewId", viewId);
		args.put("width", widthDp);
		args.put("height", heightDp);
		// Dart receives a map with viewId, width and height, the sizes in dp.
		channel.invokeMethod("bannerLoaded", args);
	}

	/**
	 * Each slot holds at most one unanswered Result and is nulled once answered, so every Result
	 * gets a single reply.
	 */
	public MethodChannel.Result interstitialResult;
	public MethodChannel.Result showInterstitialResult;
	public MethodChannel.Result rewardedResult;
	public MethodChannel.Result showRewardedResult;

	@Override
	public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
		log("onAttachedToEngine");

		// Only the application context exists at this point; the activity is filled in by
		// onAttachedToActivity.
		contextHolder = new ActivityContext(binding.getApplicationContext());
		channel = new MethodChannel(binding.getBinaryMessenger(), "com.renvezo/mediation_ads");
		channel.setMethodCallHandler(this::onMethodCall);

		// The factory shares contextHolder and reports banner sizes back to this plugin.
		binding.getPlatformViewRegistry().registerViewFactory("BannerView", new BannerViewFactory(contextHolder, this));
	}

	@Override
	public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
		log("onDetachedFromEngine");

		if (interstitialAd != null) {
			interstitialAd.releaseAds();
		}
		if (rewardedAd != null) {
			rewardedAd.releaseAds();
		}
		if (channel != null) {
			// The handler is cleared before the channel is dropped so no further calls reach
			// onMethodCall.
			channel.setMethodCallHandler(null);
			channel = null;
		}
	}

	@Override
	public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
		log("onAttachedToActivity");
		contextHolder.setActivity(binding.getActivity());
	}

	@Override
	public void onDetachedFromActivityForConfigChanges() {
		log("onDetachedFromActivityForConfigChanges");
		// Cleared while the activity is recreated and restored in
		// onReattachedToActivityForConfigChanges.
		contextHolder.setActivity(null);
	}

	@Override
	public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
		log("onReattachedToActivityForConfigChanges");
		contextHolder.setActivity(binding.getActivity());
	}

	@Override
	public void onDetachedFromActivity() {
		log("onDetachedFromActivity");
		contextHolder.setActivity(null);
	}

	/**
	 * Starts or updates each configured SDK; gdprApplies decides whether consent values are passed
	 * on, and tcString is forwarded only to InMobi.
	 */
	public final void initializeSdks(boolean gdprApplies, String tcString,
	                            boolean inMobiConsent, boolean appLovinConsent, boolean mintegralConsent, boolean pangleConsent) {
		// The flag and keys come from FirebaseRemoteConfig by name; an empty key skips that SDK entirely.
		boolean adMuted = contextHolder.isFlagSet("AD_MUTED");
		String inMobiAccountId = contextHolder.resolveUnitId("INMOBI_ACCOUNT_ID");
		String pangleAppId = contextHolder.resolveUnitId("PANGLE_APPLICATION_ID");
		String appLovinSdkKey = contextHolder.resolveUnitId("APPLOVIN_SDK_KEY");

		Log.v("MediationAdsPlugin", "_initialize: gdprApplies=" + gdprApplies + "; inMobiAccountId=" + inMobiAccountId +
				"; pangleAppId=" + pangleAppId);

		// AppLovin consent is set on every call where GDPR applies, and before initializeSdk on
		// the first call.
		if (!TextUtils.isEmpty(appLovinSdkKey)) {
			if (gdprApplies) {
				AppLovinPrivacySettings.setHasUserConsent(appLovinConsent, contextHolder.getContext());
			}
			if (initPending) {
				AppLovinSdk.initializeSdk(contextHolder.getContext(), MediationAdsPlugin::onAppLovinInitialized);
				if (adMuted) {
					AppLovinSdk.getInstance(contextHolder.getContext()).getSettings().setMuted(true);
				}
			}
		}

		if (!TextUtils.isEmpty(inMobiAccountId)) {
			// For example, gdprApplies false gives {"gdpr":"0"}, while true adds
			// gdpr_consent_available and, if tcString is non-empty, gdpr_consent.
			JSONObject consentObject = new JSONObject();
			try {
				consentObject.put("gdpr", gdprApplies ? "1" : "0");
				if (gdprApplies) {
					consentObject.put("gdpr_consent_available", inMobiConsent);
					if(!TextUtils.isEmpty(tcString)) {
						consentObject.put("gdpr_consent", tcString);
					}
				}
			}
			catch (JSONException e) {
				// The failure is only logged, and whatever was already put into consentObject is
				// still used.
				Log.w("MediationAdsPlugin", e);
			}
			if (initPending) {
				// The error callback logs the consent object that was sent with the error.
				InMobiSdk.init(contextHolder.getContext(), inMobiAccountId, consentObject, error -> onInMobiInitError(consentObject, error));
				if (adMuted) {
					InMobiSdk.setApplicationMuted(true);
				}
			}
			else {
				Log.v("MediationAdsPlugin", "IMSdk.updateGDPRConsent: " + consentObject);
				// Later calls push the rebuilt consent object to the SDK that is already running.
				InMobiSdk.updateGDPRConsent(consentObject);
			}
		}

		if (!TextUtils.isEmpty(pangleAppId)) {
			if (initPending) {
				// On the first call Pangle consent goes into the init config; on later calls it is
				// set through PAGConfig.setGDPRConsent.
				PAGConfig.Builder builder = new PAGConfig.Builder().appId(pangleAppId);
				if (gdprApplies) {
					// 1 means consent and 0 means none; when GDPR does not apply no value is set.
					builder.setGDPRConsent(pangleConsent ? 1 : 0);
				}
				PAGSdk.init(contextHolder.getContext(), builder.build(), new PAGSdk.PAGInitCallback() {
					@Override
					public void success() {
						Log.v("MediationAdsPlugin", "PAGSdk.init: success");
					}

					@Override
					public void fail(int code, String msg) {
						Log.w("MediationAdsPlugin", "PAGSdk.init: fail " + code + "; " + msg);
					}
				});
			}
			else {
				if (gdprApplies) {
					PAGConfig.setGDPRConsent(pangleConsent ? 1 : 0);
				}
			}
		}

		if (initPending) {
			// Unlike the other SDKs there is no key check here, so Google Mobile Ads starts on the
			// first call; adapter states are logged when it reports.
			MobileAds.initialize(contextHolder.getContext(), MediationAdsPlugin::logAdapterStatuses);
			if (adMuted) {
				MobileAds.setAppMuted(true);
			}
		}

		if (initPending) {
			BannerSdkInitializer.initialize(contextHolder.getContext());
		}

		// Cleared only at the end so every block in this call sees the same value, and any second
		// call goes only to the update branches.
		initPending = false;
	}

	/**
	 * Dispatches channel calls; each branch replies to result, now or later through a stored
	 * field.
	 */
	public final void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
		switch (call.method) {
			case "initialize":
				Boolean gdprArg = call.argument("gdprApplies");
				String tcArg = call.argument("tcString");
				Boolean inMobiConsent = call.argument("inMobiConsent");
				Boolean appLovinConsent = call.argument("appLovinConsent");
				Boolean mintegralConsent = call.argument("mintegralConsent");
				Boolean pangleConsent = call.argument("pangleConsent");
				// A missing or null argument counts as false through Boolean.TRUE.equals.
				boolean gdprApplies = Boolean.TRUE.equals(gdprArg);
				initializeSdks(gdprApplies, tcArg, Boolean.TRUE.equals(inMobiConsent),
						Boolean.TRUE.equals(appLovinConsent), Boolean.TRUE.equals(mintegralConsent),
						Boolean.TRUE.equals(pangleConsent));
				// Replies at once; SDK start-up finishes later through the callbacks passed above.
				result.success(null);
				break;
			case "loadInterstitial":
				// A previous load still waiting is failed with IST002, so only the newest load
				// stays pending.
				if (interstitialResult != null) {
					interstitialResult.error("IST002", "Unexpected call", null);
					interstitialResult = null;
				}
				String interstitialOrder = call.argument("order");
				// A missing or empty order is rejected with IST001 and nothing is stored or
				// loaded.
				if (TextUtils.isEmpty(interstitialOrder)) {
					result.error("IST001", "Wrong arguments", null);
					break;
				}
				// Stored before load so that callbacks fired while loading can answer it.
				interstitialResult = result;
				if (interstitialAd == null) {
					// The callbacks read the result fields when they fire, so this one listener
					// serves every later load and show.
					FullscreenMediator.FullscreenCallback listener = new FullscreenMediator.FullscreenCallback() {
						@Override
						public void onLoaded() {
							if (interstitialResult != null) {
								interstitialResult.success(Boolean.TRUE);
								interstitialResult = null;
							}
						}

						@Override
						public void onAllFailed() {
							if (interstitialResult != null) {
								// If every network fails, the load completes with false rather
								// than an error.
								interstitialResult.success(Boolean.FALSE);
								interstitialResult = null;
							}
						}

						@Override
						public void onShowFailed() {
							if (showInterstitialResult != null) {
								showInterstitialResult.error("IST005", "Failed to show", null);
								showInterstitialResult = null;
							}
						}

						@Override
						public void onClosed(Boolean reward) {
							if (showInterstitialResult != null) {
								// The reward value from the mediator is passed to Dart unchanged.
								showInterstitialResult.success(reward);
								showInterstitialResult = null;
							}
						}
					};
					interstitialAd = new FullscreenMediator(contextHolder, listener);
				}
				// The order is split on commas, so "a,b" tries "a" and then "b" in
				// FullscreenMediator.
				interstitialAd.load(interstitialOrder.split(","));
				break;
			case "showInterstitial":
				// A show still waiting is failed with IST003 before the new one is stored.
				if (showInterstitialResult != null) {
					showInterstitialResult.error("IST003", "Unexpected call", null);
					showInterstitialResult = null;
				}
				// Only checks that a mediator exists; whether an ad is ready is left to
				// FullscreenMediator, which answers through onShowFailed or onClosed.
				if (interstitialAd != null) {
					showInterstitialResult = result;
					interstitialAd.show();
				}
				else {
					result.error("IST004", "Not instantiated", null);
				}
				break;
			case "clearInterstitial":
				// Both pending results fail with IST006 before the ads are released, so no
				// callback can answer them afterwards.
				if (interstitialResult != null) {
					interstitialResult.error("IST006", "Destroyed in progress", null);
					interstitialResult = null;
				}
				if (showInterstitialResult != null) {
					showInterstitialResult.error("IST006", "Destroyed in progress", null);
					showInterstitialResult = null;
				}
				if (interstitialAd != null) {
					// The mediator itself is kept, and the next load reuses it with its listener.
					interstitialAd.releaseAds();
					result.success(null);
				}
				else {
					// A clear before any load gets IST004 even though the pending slots were
					// already cleared.
					result.error("IST004", "Not instantiated", null);
				}
				break;
			// Works like loadInterstitial, with RWD codes and the rewarded fields.
			case "loadRewarded":
				if (rewardedResult != null) {
					rewardedResult.error("RWD002", "Unexpected call", null);
					rewardedResult = null;
				}
				String rewardedOrder = call.argument("order");
				if (TextUtils.isEmpty(rewardedOrder)) {
					result.error("RWD001", "Wrong arguments", null);
					break;
				}
				rewardedResult = result;
				if (rewardedAd == null) {
					// A separate listener tied to the rewarded result fields, so interstitial and
					// rewarded replies never mix.
					FullscreenMediator.FullscreenCallback listener = new FullscreenMediator.FullscreenCallback() {
						@Override
						public void onLoaded() {
							if (rewardedResult != null) {
								rewardedResult.success(Boolean.TRUE);
								rewardedResult = null;
							}
						}

						@Override
						public void onAllFailed() {
							if (rewardedResult != null) {
								rewardedResult.success(Boolean.FALSE);
								rewardedResult = null;
							}
						}

						@Override
						public void onShowFailed() {
							if (showRewardedResult != null) {
								showRewardedResult.error("RWD005", "Failed to show", null);
								showRewardedResult = null;
							}
						}

						@Override
						public void onClosed(Boolean reward) {
							if (showRewardedResult != null) {
								// Passes on the reward flag reported for the closed ad.
								showRewardedResult.success(reward);
								showRewardedResult = null;
							}
						}
					};
					rewardedAd = new FullscreenMediator(contextHolder, listener);
				}
				rewardedAd.load(rewardedOrder.split(","));
				break;
			case "showRewarded":
				// A show still waiting is failed with RWD003, as showInterstitial does.
				if (showRewardedResult != null) {
					showRewardedResult.error("RWD003", "Unexpected call", null);
					showRewardedResult = null;
				}
				if (rewardedAd != null) {
					showRewardedResult = result;
					rewardedAd.show();
				}
				else {
					result.error("RWD004", "Not instantiated", null);
				}
				break;
			case "clearRewarded":
				// As in clearInterstitial, pending load and show fail with RWD006 before release.
				if (rewardedResult != null) {
					rewardedResult.error("RWD006", "Destroyed in progress", null);
					rewardedResult = null;
				}
				if (showRewardedResult != null) {
					showRewardedResult.error("RWD006", "Destroyed in progress", null);
					showRewardedResult = null;
				}
				if (rewardedAd != null) {
					rewardedAd.releaseAds();
					result.success(null);
				}
				else {
					result.error("RWD004", "Not instantiated", null);
				}
				break;
			default:
				// Any other method name is reported back to Dart as not implemented.
				result.notImplemented();
		}
	}

	/**
	 * Only logs that AppLovin start-up has finished; the configuration is not read.
	 */
	public static void onAppLovinInitialized(AppLovinSdkConfiguration config) {
		Log.v("MediationAdsPlugin", "AppLovinSdk.initializeSdk");
	}

	/**
	 * Logs the InMobi start-up error together with the consent object that was sent.
	 */
	public static void onInMobiInitError(JSONObject consentObject, @Nullable Error error) {
		Log.v("MediationAdsPlugin", "IMSdk.init: " + consentObject + "; error: " + error);
	}

	/**
	 * Logs the description and latency of each adapter reported by Google Mobile Ads start-up.
	 */
	public static void logAdapterStatuses(InitializationStatus initializationStatus) {
		for (Map.Entry<String, AdapterStatus> adapterStatusKeyValue: initializationStatus.getAdapterStatusMap().entrySet()) {
			log("\t_initialize: Adapter: " + adapterStatusKeyValue.getKey() +
					", Description: " + adapterStatusKeyValue.getValue().getDescription() +
					", Latency: " + adapterStatusKeyValue.getValue().getLatency());
		}
	}

	/**
	 * AdContext that pairs the fixed application context with the current activity and reads unit
	 * ids and flags from Firebase Remote Config.
	 */
	public static class ActivityContext implements AdContext {

		public final Context context;
		/**
		 * Null before the first attach and between a detach and the next attach.
		 */
		public Activity activity;

		public ActivityContext(Context context) {
			this.context = context;
		}

		@Override
		public Activity getActivity() {
			return activity;
		}

		@NonNull
		@Override
		public Context getContext() {
			return context;
		}

		public final void setActivity(Activity activity) {
			this.activity = activity;
		}

		@Override
		public String resolveUnitId(String key) {
			// A key unknown to Remote Config yields its default empty string.
			return FirebaseRemoteConfig.getInstance().getString(key);
		}

		public boolean isFlagSet(String key) {
			// A key unknown to Remote Config yields false, so ads are not muted.
			return FirebaseRemoteConfig.getInstance().getBoolean(key);
		}
	}
}

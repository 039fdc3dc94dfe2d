/*
 * Bridges a Flutter method channel to Google's User Messaging Platform consent SDK. onMethodCall
 * sends four method names to handlers that read, refresh, reset or show consent, and each handler
 * answers through the MethodChannel.Result it is given. The application context is captured when
 * the engine attaches, and the activity is tracked through the activity lifecycle callbacks.
 * requestInfoUpdate and showing a loaded form need that activity and reply UMP001 while it is
 * null. Every successful info reply comes from buildInfoMap, which merges the SDK's consent status
 * with IAB TCF values read from default shared preferences.
 */
package evrera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import androidx.preference.PreferenceManager;

/**
 * This plugin shows the consent form and provides information about GDPR Consent, its purposes and vendors for the app based on the selection made by user in the consent form
 */
public class EvreRaPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes of data, or null if the algorithm or
     * encoding is unavailable; requestInfoUpdate uppercases the result before using it as the test
     * device hash.
     */
    public static String md5Hex(String data) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            final byte[] bytes = digest.digest(data.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masks the byte to 0..255 and sets bit 8 so toHexString always yields three
                // digits, then drops the leading 1; e.g. byte 0x0A gives "10a" and keeps "0a", so
                // every byte adds exactly two characters.
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Used when a consent info update fails; UMP004 below is for a failed form load and UMP003 for
     * a failed form display.
     */
    public static void sendUpdateError(MethodChannel.Result result, FormError error) {
        result.error("UMP002", error.getMessage(), null);
    }

    public static void sendLoadError(MethodChannel.Result result, FormError error) {
        result.error("UMP004", error.getMessage(), null);
    }

    public Context context;
    public MethodChannel channel;
    public Activity activity;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Log.v("EvreRaPlugin", "onAttachedToEngine");
        // The application context is kept so preference reads, form loading and SDK lookups work
        // even while no activity is attached.
        context = flutterPluginBinding.getApplicationContext();
        // Calls arrive only from a Dart MethodChannel opened with this exact name.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.renvezo/consent_helper");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        Log.v("EvreRaPlugin", "onDetachedFromEngine");
        if (channel != null) {
            // Unregisters the handler so no further calls reach this instance; the channel field
            // itself keeps its value.
            channel.setMethodCallHandler(null);
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        Log.v("EvreRaPlugin", "onAttachedToActivity");
        // Stored for requestInfoUpdate and showConsentForm; it is cleared on both detach callbacks
        // and set again on reattach.
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        Log.v("EvreRaPlugin", "onDetachedFromActivity");
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        Log.v("EvreRaPlugin", "onReattachedToActivityForConfigChanges");
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        Log.v("EvreRaPlugin", "onDetachedFromActivityForConfigChanges");
        // Calls that arrive during a configuration change, before
        // onReattachedToActivityForConfigChanges, see a null activity and get UMP001.
        activity = null;
    }

    /**
     * Always puts consentStatus and isConsentFormAvailable. It adds gdprApplies only when the
     * stored flag is non-negative. It adds the vendor and purpose flags only when that flag is 1
     * and the matching preference string exists. For example, with IABTCF_gdprApplies unset, the
     * map holds just the two SDK entries.
     */
    public final Map<String, Object> buildInfoMap(@NonNull ConsentInformation consentInformation) {
        Map<String, Object> resultInfo = new HashMap<>(2);

        // NOT_REQUIRED is reported as 2 and REQUIRED as 1, other statuses as they are
        int consentStatus = consentInformation.getConsentStatus();
        switch (consentStatus) {
            case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                resultInfo.put("consentStatus", 2);
                break;
            case ConsentInformation.ConsentStatus.REQUIRED:
                resultInfo.put("consentStatus", 1);
                break;
            default:
                resultInfo.put("consentStatus", consentStatus);
                break;
        }
        resultInfo.put("isConsentFormAvailable", consentInformation.isConsentFormAvailable());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // IAB TCF v2 values stored by the consent form
        int gdprApplies = sp.getInt("IABTCF_gdprApplies", -1);
        // The -1 default marks a missing key, so absent data leaves gdprApplies out instead of
        // reporting false; any stored value other than 1 reports false.
        if (gdprApplies >= 0) {
            resultInfo.put("gdprApplies", gdprApplies == 1);
        }
        if (gdprApplies == 1) {
            String consent;
            consent = sp.getString("IABTCF_PublisherConsent", null);
            if (consent != null) {
                // True only when the string has at least 10 characters and index 9 is '1'; a
                // shorter string gives false instead of throwing.
                resultInfo.put("analytics", consent.length() >= 10 && consent.charAt(9) == '1');
            }
            consent = sp.getString("IABTCF_TCString", null);
            if (consent != null) {
                resultInfo.put("tcString", consent);
            }

            consent = sp.getString("IABTCF_VendorConsents", null);
            if (consent != null) {
                // Same length guard for index 332: a string of 332 characters or fewer gives
                // false.
                resultInfo.put("inMobi", consent.length() >= 333 && consent.charAt(332) == '1');
            }

            consent = sp.getString("IABTCF_AddtlConsent", null);
            if (consent != null) {
                // Limit -1 keeps trailing empty parts, so "2~" gives an empty second part that
                // matches no id; a string with no '~' has one part and all four flags are set
                // false.
                String[] parts = consent.split("~", -1);
                if (parts.length >= 2) {
                    // The part after the first '~' is split on dots and matched exactly; e.g.
                    // "2~1031.2942~dv." yields ["1031","2942"], so moPub and mintegral are true
                    // and appLovin and pangle are false, and "10310" would not match "1031".
                    List<String> list = Arrays.asList(parts[1].split("\\."));
                    resultInfo.put("moPub", list.contains("1031"));
                    resultInfo.put("appLovin", list.contains("1301"));
                    resultInfo.put("mintegral", list.contains("2942"));
                    resultInfo.put("pangle", list.contains("3100"));
                } else {
                    resultInfo.put("moPub", false);
                    resultInfo.put("appLovin", false);
                    resultInfo.put("mintegral", false);
                    resultInfo.put("pangle", false);
                }
            }
        }
        return resultInfo;
    }

    /**
     * Answers at once from the consent state the SDK currently holds, without requesting an
     * update.
     */
    public final void handleGetInfo(MethodChannel.Result result) {
        final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
        result.success(buildInfoMap(consentInformation));
    }

    private void sendConsentInfo(MethodChannel.Result result, ConsentInformation consentInformation) {
        result.success(buildInfoMap(consentInformation));
    }

    /**
     * Either argument is null when the Dart call omits it, and the builder is then left without
     * that setting.
     */
    public final void requestInfoUpdate(Boolean tagForUnderAgeOfConsent, Integer debugGeography, MethodChannel.Result result) {
        if (activity == null) {
            result.error("UMP001", "Activity is null", null);
            return;
        }

        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
        if (tagForUnderAgeOfConsent != null) {
            builder.setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent);
        }

        if (debugGeography != null) {
            // register this device as a test device for the debug geography
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // If ANDROID_ID is empty or hashing returns null, debugGeography is ignored and the
            // request proceeds without debug settings.
            if (!TextUtils.isEmpty(deviceId)) {
                String hashedDeviceId = md5Hex(deviceId);
                if (!TextUtils.isEmpty(hashedDeviceId)) {
                    ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(context)
                            .setDebugGeography(debugGeography)
                            .addTestDeviceHashedId(hashedDeviceId.toUpperCase())
                            .build();
                    builder.setConsentDebugSettings(debugSettings);
                }
            }
        }

        final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
        // The reply comes from the SDK callback: on success the refreshed info map, on failure
        // UMP002.
        consentInformation.requestConsentInfoUpdate(
                activity,
                builder.build(),
                () -> sendConsentInfo(result, consentInformation),
                error -> sendUpdateError(result, error));
    }

    /**
     * Replies with null rather than an info map, so fresh state must come from a later getInfo or
     * requestInfoUpdate.
     */
    public final void handleReset(MethodChannel.Result result) {
        final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
        consentInformation.reset();
        result.success(null);
    }

    private void sendFormResult(MethodChannel.Result result, FormError error) {
        // A null error from the dismissal callback means the form closed normally; the map is then
        // rebuilt so the reply includes the choices just made.
        if (error != null) {
            result.error("UMP003", error.getMessage(), null);
        } else {
            final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
            result.success(buildInfoMap(consentInformation));
        }
    }

    private void showConsentForm(MethodChannel.Result result, ConsentForm form) {
        // Checked after loading finishes, because the activity may have been detached while the
        // form loaded.
        if (activity == null) {
            result.error("UMP001", "Activity is null", null);
            return;
        }
        form.show(activity, error -> sendFormResult(result, error));
    }

    // load and show consent form
    public final void showForm(MethodChannel.Result result) {
        // Loading needs only the application context; the activity is needed only for the later
        // show step, and a load failure replies UMP004.
        UserMessagingPlatform.loadConsentForm(context,
                (ConsentForm form) -> showConsentForm(result, form),
                error -> sendLoadError(result, error));
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.v("EvreRaPlugin", "onMethodCall: " + call.method);
        // Names not listed reply notImplemented; call.argument returns null for missing keys,
        // which requestInfoUpdate treats as unset.
        switch (call.method) {
            case "getInfo":
                handleGetInfo(result);
                break;
            case "requestInfoUpdate":
                requestInfoUpdate(call.argument("tagForUnderAgeOfConsent"), call.argument("debugGeography"), result);
                break;
            case "reset":
                handleReset(result);
                break;
            case "showForm":
                showForm(result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}

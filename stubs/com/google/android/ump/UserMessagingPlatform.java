/*
 * Stand-in for Google UMP's com.google.android.ump.UserMessagingPlatform. No consent service is
 * asked: an info update decides from the request alone. The debug geography EEA makes consent
 * required with a form available (or keeps it obtained once given), unless the request is tagged
 * under the age of consent; any other geography (none counts as outside the EEA) or an under-age
 * tag makes it not required, with no form. The state and IABTCF_gdprApplies are kept in the app's
 * default preferences, where UMP's IAB TCF values live; showing the form records consent, and
 * reset clears all of it.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public final class UserMessagingPlatform {
    private static final String KEY_STATUS = "UMP_consentStatus";
    private static final String KEY_FORM_AVAILABLE = "UMP_isConsentFormAvailable";

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return new ConsentInformation() {
            @Override
            public int getConsentStatus() {
                return preferences.getInt(KEY_STATUS, ConsentStatus.UNKNOWN);
            }

            @Override
            public boolean isConsentFormAvailable() {
                return preferences.getBoolean(KEY_FORM_AVAILABLE, false);
            }

            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                                 OnConsentInfoUpdateSuccessListener onSuccess,
                                                 OnConsentInfoUpdateFailureListener onFailure) {
                boolean eea = params.consentDebugSettings != null && params.consentDebugSettings.debugGeography
                        == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
                boolean formAvailable = eea && !params.tagForUnderAgeOfConsent;
                int status = !formAvailable ? ConsentStatus.NOT_REQUIRED
                        : getConsentStatus() == ConsentStatus.OBTAINED ? ConsentStatus.OBTAINED
                        : ConsentStatus.REQUIRED;
                preferences.edit()
                        .putInt(KEY_STATUS, status)
                        .putBoolean(KEY_FORM_AVAILABLE, formAvailable)
                        .putInt("IABTCF_gdprApplies", eea ? 1 : 0)
                        .apply();
                // The success listener runs before this method returns, unlike UMP, which answers
                // asynchronously; the failure listener is never called here.
                onSuccess.onConsentInfoUpdateSuccess();
            }

            @Override
            public void reset() {
                SharedPreferences.Editor editor = preferences.edit().remove(KEY_STATUS).remove(KEY_FORM_AVAILABLE);
                for (String key : preferences.getAll().keySet()) {
                    if (key.startsWith("IABTCF_")) {
                        editor.remove(key);
                    }
                }
                editor.apply();
            }
        };
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        if (!getConsentInformation(context).isConsentFormAvailable()) {
            onFailure.onConsentFormLoadFailure(new FormError(FormError.ErrorCode.INVALID_OPERATION,
                    "No available form can be built."));
            return;
        }
        onSuccess.onConsentFormLoadSuccess((activity, onDismissed) -> {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt(KEY_STATUS, ConsentInformation.ConsentStatus.OBTAINED)
                    .apply();
            onDismissed.onConsentFormDismissed(null);
        });
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}

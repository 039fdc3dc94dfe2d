/* Stand-in for the InMobi SDK (com.inmobi, 9.x API; not served): initialisation and consent.
 * loadError is the stand-in's switch for tests: null (default) = every load succeeds, a status code = every load
 * fails with it. */
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.InMobiAdRequestStatus;

import org.json.JSONObject;

public final class InMobiSdk {
    public static InMobiAdRequestStatus.StatusCode loadError;

    private static boolean initialized;

    public static void init(Context context, String accountId, JSONObject consentObject, SdkInitializationListener listener) {
        // Initialisation ignores the account ID and always succeeds.
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onInitializationComplete(null);
        });
    }

    public static boolean isSDKInitialized() {
        return initialized;
    }

    /** The stand-in makes no use of consent. */
    public static void updateGDPRConsent(JSONObject consentObject) {
    }

    /** The stand-in's ads play no sound. */
    public static void setApplicationMuted(boolean muted) {
    }
}

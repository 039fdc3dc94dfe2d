/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, no served version has this API): initialisation.
 * loadError is the stand-in's switch for tests: null (default) = every load succeeds, an error code = every load fails with it. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    public static Integer loadError;

    /** No mediation adapters are present, so the status map is empty. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(Collections::emptyMap));
    }

    /** The stand-in's ads play no sound. */
    public static void setAppMuted(boolean muted) {
    }
}

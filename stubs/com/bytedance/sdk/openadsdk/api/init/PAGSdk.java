/* Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk.api, PAG API; not served): initialisation.
 * loadError is the stand-in's switch for tests: null (default) = every load succeeds, an error code = every load
 * fails with it. */
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PAGSdk {
    public static Integer loadError;

    private static boolean initSuccess;
    private static Context appContext;

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        appContext = context.getApplicationContext();
        // This always reports success and never calls fail, unlike the real SDK.
        new Handler(Looper.getMainLooper()).post(() -> {
            initSuccess = true;
            callback.success();
        });
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    /** The stand-in's own: the context the SDK was initialised with, where ad views are made. */
    public static Context getContext() {
        return appContext;
    }

    public interface PAGInitCallback {
        void success();

        void fail(int code, String message);
    }
}

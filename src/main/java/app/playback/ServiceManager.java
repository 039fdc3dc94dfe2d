/*
 * Tracks whether the playback service is running, starts it as a foreground service through an
 * explicit start action, and forwards start, pause and stop transitions to ServiceLifecycle. The
 * started flag guards against starting twice, while startRequested records how the service was
 * last left so that resume can replay the matching lifecycle call. It also owns the partial wake
 * lock and the Wi-Fi lock used during playback, created once in the constructor and acquired or
 * released on demand.
 */
package app.playback;

import android.annotation.SuppressLint;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.renvezo.application.player.PlaybackService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.media.MediaBrowserServiceCompat;

/**
 * Следит за жизненным циклом сервиса плеера и запускает его по Intent.
 */
public class ServiceManager {
    public final Context context;
    public final MediaBrowserServiceCompat service;
    public final ServiceLifecycle lifecycle;

    public final WifiManager.WifiLock wifiLock;
    public final PowerManager.WakeLock wakeLock;

    /**
     * Состояние режима запущен/остановлен.
     */
    public boolean started;

    /**
     * null — сервис остановлен, true — запущен через ACTION_START_SERVICE, false — поставлен на паузу.
     */
    public Boolean startRequested;

    /**
     * Only used to log each acquire or release transition once; the underlying lock calls still
     * run every time.
     */
    public boolean wakeHeld;
    public boolean wifiHeld;

    public static void log(int priority, String msg) {
        Log.println(priority, "ServiceManager", msg);
        // Also mirrored to Crashlytics as a breadcrumb, e.g. priority Log.VERBOSE (2) yields "[2]
        // [ServiceManager] start".
        FirebaseCrashlytics.getInstance().log("[" + priority + "] [ServiceManager] " + msg);
    }

    public ServiceManager(MediaBrowserServiceCompat service, ServiceLifecycle lifecycle) {
        this.context = service;
        this.service = service;
        this.lifecycle = lifecycle;

        //region Create Wake Lock and Wifi Lock
        WifiManager wm = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            // The strongest Wi-Fi mode the platform offers is chosen: low latency from API 34,
            // high performance from API 29, full mode below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "com.renvezo.radiobox.player.ServiceManager");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.renvezo.radiobox.player.ServiceManager");
            } else {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.renvezo.radiobox.player.ServiceManager");
            }
            // Not reference-counted, so one release cancels any number of acquires and repeated
            // acquire calls are harmless.
            wifiLock.setReferenceCounted(false);
        } else {
            // Without the system service the lock stays null, and every lock method below returns
            // early.
            wifiLock = null;
        }
        PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.renvezo.radiobox.player.ServiceManager:ServiceManager");
            wakeLock.setReferenceCounted(false);
        } else {
            wakeLock = null;
        }
        //endregion
    }

    public void onServiceCreate() {
        started = true;
        lifecycle.onServiceStarted(service);
    }

    public void onStartCommand(Intent intent) {
        // The intent must be non-null; any other action leaves both flags untouched.
        if ("com.renvezo.radiobox.player.ServiceManager.ACTION_START_SERVICE".equals(intent.getAction())) {
            started = true;
            startRequested = true;
            lifecycle.onServiceStarted(service);
        }
    }

    public void forwardEvent(String event) {
        service.notifyChildrenChanged(event);
    }

    public void pause() {
        if (started) {
            started= false;
            log(Log.VERBOSE, "pause");
        }
        // Marked as paused even when not started, so a later resume reports the paused state.
        startRequested = false;
        lifecycle.onServicePaused(service);
    }

    public void resume() {
        // Replays the last recorded transition: null reports stopped, false reports paused, and
        // true leaves everything as it is. Both reporting branches clear started, so a following
        // start sends a fresh intent.
        if (startRequested == null) {
            started = false;
            lifecycle.onServiceStopped(service);
        } else if (!startRequested) {
            started = false;
            lifecycle.onServicePaused(service);
        }
    }

    public void start() {
        // Prevents sending a second start intent while the service is believed to be running.
        if (started) {
            return;
        }
        log(Log.VERBOSE, "start");
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("com.renvezo.radiobox.player.ServiceManager.ACTION_START_SERVICE");
        try {
            // The exception class caught here exists only from API 31, hence the version branch; a
            // refused start leaves started false so a later call can retry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    ContextCompat.startForegroundService(context, intent);
                    started = true;
                } catch (ForegroundServiceStartNotAllowedException ex) {
                    Log.w("ServiceManager", ex);
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            } else {
                ContextCompat.startForegroundService(context, intent);
                started = true;
            }
        } catch (SecurityException ex) {
            Log.w("ServiceManager", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    public void stop() {
        if (started) {
            started = false;
            log(Log.VERBOSE, "stop");
        }
        // Cleared to null so a later resume reports stopped rather than paused.
        startRequested = null;
        lifecycle.onServiceStopped(service);

        service.stopSelf();
    }

    //region Wake Lock and Wifi Lock
    @SuppressLint("WakelockTimeout")
    public void acquireWakeLock() {
        if (wakeLock == null) {
            return;
        }
        if (!wakeHeld) {
            wakeHeld = true;
            log(Log.VERBOSE, "wakeAcquire");
        }
        wakeLock.acquire();
    }

    public void releaseWakeLock() {
        if (wakeLock == null) {
            return;
        }
        if (wakeHeld) {
            wakeHeld = false;
            log(Log.VERBOSE, "wakeRelease");
        }
        wakeLock.release();
    }

    public void acquireWifiLock() {
        if (wifiLock == null) {
            return;
        }
        if (!wifiHeld) {
            wifiHeld = true;
            log(Log.VERBOSE, "wifiAcquire");
        }
        wifiLock.acquire();
    }

    public void releaseWifiLock() {
        if (wifiLock == null) {
            return;
        }
        if (wifiHeld) {
            wifiHeld = false;
            log(Log.VERBOSE, "wifiRelease");
        }
        wifiLock.release();
    }
    //endregion
}

/*
 * Hosts the Flutter UI and bridges it to a media playback service through method channels and a
 * media browser connection. configureFlutterEngine registers the channel handlers, creates the
 * MediaBrowserCompat and starts observing the live-data fields, so it must run before onStart,
 * which connects the browser. When the browser connects, connectMediaController builds a
 * controller, forwards any discovery data or favorites that arrived earlier, and seeds the live
 * data from the session's current values. Later session changes arrive through ControllerCallback
 * into the same live data, and each observer sends a one-key "setState" map to Dart, while the
 * "init" call returns the whole snapshot at once.
 */
package com.renvezo.application;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.splashscreen.SplashScreen;
import androidx.preference.PreferenceManager;

import com.renvezo.application.player.AlarmManager;
import com.renvezo.application.player.PlaybackService;
import com.renvezo.radiobox.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.playback.AlarmHelper;
import app.playback.AlarmHelper.AlarmData;
import app.playback.MediaHelper;
import app.playback.SessionCallback;
import app.playback.Station;
import app.util.ArrayUtils;
import app.util.ComparableLiveData;
import app.util.InstallationId;
import app.util.IntArrayLiveData;

public class MainActivity extends FlutterFragmentActivity {
    private static final String TAG = "MainActivity";
    /**
     * Last MediaHelper built from an "updateDiscovery" call; kept so that a controller connected
     * later also receives it in connectMediaController.
     */
    public MediaHelper discovery;
    /**
     * Created in configureFlutterEngine, connected in onStart and disconnected in onStop; onStart
     * assumes it is already set.
     */
    public MediaBrowserCompat browser;
    /**
     * Null until the browser connects and again after onStop; while it is null, player calls that
     * fall to the default branch fail with PLR001.
     */
    public MediaControllerCompat controller;
    /**
     * One shared instance, so the same object that was registered can later be unregistered on
     * reconnect and in onStop.
     */
    public final ControllerCallback controllerCallback = new ControllerCallback();

    /**
     * Assigned in configureFlutterEngine. sendState uses playerChannel without a null check, while
     * handleIntent checks routerChannel for null.
     */
    public MethodChannel applicationChannel;
    public MethodChannel playerChannel;
    public MethodChannel routerChannel;
    /**
     * Favorites received while no controller is connected; connectMediaController sends them and
     * then clears this field.
     */
    public int[] pendingFavorites;

    /**
     * Reports cast availability into castAvailableLive and is disposed in cleanUpFlutterEngine.
     */
    public MediaRouteViewFactory mediaRouteViewFactory;

    /**
     * Mirror of the session's state: apply* methods write these fields, buildState reads them for
     * "init", and observeState pushes each change to Dart.
     */
    public final ComparableLiveData<Station> mediaItemState = new ComparableLiveData<>();
    public final ComparableLiveData<Integer> stateLive = new ComparableLiveData<>();
    public final ComparableLiveData<Integer> retryCountLive = new ComparableLiveData<>();
    public final ComparableLiveData<TrackInfo> trackInfoLive = new ComparableLiveData<>();
    public final ComparableLiveData<Long> durationLive = new ComparableLiveData<>();
    public final ComparableLiveData<PlaybackPosition> positionLive = new ComparableLiveData<>();
    public final IntArrayLiveData playlistLive = new IntArrayLiveData();
    public final IntArrayLiveData favoritesLive = new IntArrayLiveData();
    public final ComparableLiveData<Long> timerStopTimeLive = new ComparableLiveData<>();
    public final ComparableLiveData<Boolean> castAvailableLive = new ComparableLiveData<>();

    /**
     * Relays browser connection events: a successful connection builds the controller, and a
     * suspension unregisters the activity's controller.
     */
    public class BrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public void onConnected() {
            super.onConnected();
            logFromBrowser(Log.VERBOSE, "MediaBrowser.onConnected");
            onBrowserConnected(MainActivity.this);
        }

        @Override
        public void onConnectionSuspended() {
            super.onConnectionSuspended();
            logFromBrowser(Log.DEBUG, "MediaBrowser.onConnectionSuspended");
            // Only the activity-level registration is cleared here; the controller field and its
            // callback stay until the next connect or onStop replaces them.
            MediaControllerCompat.setMediaController(MainActivity.this, null);
        }

        @Override
        public void onConnectionFailed() {
            super.onConnectionFailed();
            logFromBrowser(Log.WARN, "MediaBrowser.onConnectionFailed");
        }
    }

    /**
     * Called from onConnected, because the browser's session token is only available while the
     * browser is connected.
     */
    public final void connectMediaController() {
        // Unregisters the old controller first, so a reconnect does not leave two controllers
        // feeding the same callback.
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
            controller = null;
        }

        @NonNull
        MediaSessionCompat.Token token = browser.getSessionToken();
        controller = new MediaControllerCompat(MainActivity.this, token);
        controller.registerCallback(controllerCallback);
        MediaControllerCompat.setMediaController(MainActivity.this, controller);
        // Forwards discovery data and favorites that Dart sent before any controller existed.
        if (discovery != null) {
            SessionCallback.sendMediaHelper(controller, discovery);
        }
        if (pendingFavorites != null) {
            SessionCallback.sendFavorites(controller, pendingFavorites);
            pendingFavorites = null;
        }

        // Pulls the current metadata, playback state and extras, so Dart also sees state that
        // existed before the callback was registered.
        MediaMetadataCompat metadata = controller.getMetadata();
        if (metadata != null) {
            applyMetadata(metadata);
        }

        PlaybackStateCompat playback = controller.getPlaybackState();
        if (playback != null) {
            applyPlaybackState(playback);
        }

        Bundle extras = controller.getExtras();
        if (extras != null) {
            applySessionExtras(extras);
        }
    }

    /**
     * Each session change goes through a static push* helper into the matching apply* method,
     * which updates live data that observeState forwards to Dart.
     */
    public class ControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onExtrasChanged(Bundle extras) {
            super.onExtrasChanged(extras);
            pushSessionExtras(MainActivity.this, extras);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            pushMetadata(MainActivity.this, metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            pushPlaybackState(MainActivity.this, state);
        }
    }

    /**
     * Answers the "app/application" channel; methods it does not know get notImplemented.
     */
    public final void handleApplicationCall(MethodCall call, MethodChannel.Result result) {
        log(Log.VERBOSE, "_onApplicationCall: " + call.method);
        switch (call.method) {
            case "getInfo": {
                HashMap<String, Object> args = new HashMap<>();
                args.put("sdkVersion", String.valueOf(Build.VERSION.SDK_INT));
                // The version code is sent as a fixed string, not read from the package.
                args.put("versionCode", String.valueOf(823));
                args.put("deviceId", getAppDeviceId());
                args.put("deviceName", Settings.Global.getString(getContentResolver(), Settings.Global.DEVICE_NAME));
                args.put("deviceModel", Build.MODEL);
                args.put("appTitle", getString(R.string.appTitle));
                // languageCode is left out of the map when the default locale has no language.
                String languageCode = Locale.getDefault().getLanguage();
                if (!TextUtils.isEmpty(languageCode)) {
                    args.put("languageCode", languageCode);
                }
                TimeZone timeZone = TimeZone.getDefault();
                args.put("timeZoneName", timeZone.getID());
                long now = Calendar.getInstance(timeZone).getTimeInMillis();
                // The offset is taken at the current instant, so daylight saving is included; for
                // example, an offset of 3,600,000 ms is sent as 3600.
                args.put("timeZoneOffset", TimeUnit.MILLISECONDS.toSeconds(timeZone.getOffset(now)));
                // Migration data appears only on the first call that finds something to migrate;
                // see getMigrationData.
                HashMap<String, Object> data = getMigrationData();
                if (data != null) {
                    args.put("migrateData", data);
                }
                args.put("restrictions", getRestrictions());
                result.success(args);
                break;
            }
            case "requestRemoveRestrictions": {
                // Opens this app's details screen; if no activity handles it, the fallback opens
                // battery optimization settings on API 23 and later, otherwise general settings.
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, e);
                    FirebaseCrashlytics.getInstance().recordException(e);

                    Intent intent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    }
                    else {
                        intent = new Intent(Settings.ACTION_SETTINGS);
                    }
                    startActivity(intent);
                }
                // The reply carries the restrictions read at once, before the user has changed
                // anything in the opened screen.
                result.success(getRestrictions());
                break;
            }
            case "getRestrictions": {
                result.success(getRestrictions());
                break;
            }
            case "initializeWithConsent": {
                // Only an actual Boolean true enables collection; a missing or non-Boolean
                // argument disables it.
                boolean analyticsEnabled = Boolean.TRUE.equals(call.argument("analyticsEnabled"));
                log(Log.DEBUG, "initializeWithConsent: " + analyticsEnabled);

                FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(analyticsEnabled);
                result.success(null);
                break;
            }
            default: {
                result.notImplemented();
                break;
            }
        }
    }

    /**
     * Joins the platform id and the installation id with '-'. A missing part becomes empty, so the
     * result is never null. For example, "abc" plus null gives "abc-". (Not named getDeviceId: that
     * name is taken by a hidden Context method of the Android build this compiles against.)
     */
    @NonNull
    public final String getAppDeviceId() {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String installationId = InstallationId.getInstallationId(this);
        return (deviceId == null ? "" : deviceId) + '-' + (installationId == null ? "" : installationId);
    }

    @Nullable
    public final HashMap<String, Object> getMigrationData() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("com.renvezo.radiobox.MainActivity.KEY_MIGRATED", false)) {
            return null;
        }
        log(Log.VERBOSE, "_getMigrateData");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("com.renvezo.radiobox.MainActivity.KEY_MIGRATED", true);
        editor.apply();
        HashMap<String, Object> data = new HashMap<>(2);
        String pairToken = preferences.getString("com.renvezo.radiobox.Application.KEY_PAIR_TOKEN", null);
        if (pairToken != null) {
            data.put("pairToken", pairToken);
        }
        if (preferences.getBoolean("com.renvezo.radiobox.Application.KEY_NO_AD", false)) {
            data.put("noAd", true);
        }
        return data.isEmpty() ? null : data;
    }

    @Nullable
    public final HashMap<String, Boolean> getRestrictions() {
        HashMap<String, Boolean> restrictions = new HashMap<>(4);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // 28
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                restrictions.put("isBackgroundRestricted", activityManager.isBackgroundRestricted());
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {                           // 23
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                restrictions.put("isIgnoringBatteryOptimizations", powerManager.isIgnoringBatteryOptimizations(getPackageName()));
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {                           // 24
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                //noinspection DataFlowIssue
                boolean isBackgroundDataRestricted = connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
                restrictions.put("isBackgroundDataRestricted", isBackgroundDataRestricted);
            }
        }

        // The exact-alarm permission is added only when the alarm controller gives a non-null
        // answer.
        Boolean canScheduleExactAlarms = AlarmManager.getController(this).getCanSchedule();
        if (canScheduleExactAlarms != null) {
            restrictions.put("canScheduleExactAlarms", canScheduleExactAlarms);
        }

        return restrictions.isEmpty() ? null : restrictions;
    }

    /**
     * The outer switch handles calls that work without a controller; the remaining calls need a
     * connected controller and otherwise get PLR001.
     */
    public final void handlePlayerCall(MethodCall call, MethodChannel.Result result) {
        log(Log.VERBOSE, "_onPlayerCall: " + call.method);
        switch (call.method) {
            case "init": {
                result.success(buildState());
                break;
            }
            case "updateDiscovery": {
                Map<String, Object> map = call.argument("data");
                if (map != null) {
                    // The new discovery is stored even without a controller, so
                    // connectMediaController can send it later.
                    discovery = new MediaHelper(map);
                    if (controller != null) {
                        SessionCallback.sendMediaHelper(controller, discovery);
                    }
                    result.success(null);
                }
                else {
                    result.error("PLR006", "Can't parse Discovery", null);
                }
                break;
            }
            case "setAlarm": {
                // A missing "data" argument means cancel the alarm; data that is present but fails
                // to parse gives PLR003 and changes nothing.
                Map<String, Object> map = call.argument("data");
                if (map != null) {
                    AlarmData alarmData = AlarmData.fromMap(map);
                    if (alarmData != null) {
                        if (AlarmManager.getController(this).schedule(alarmData)) {
                            result.success(null);
                        }
                        else {
                            result.error("PLR004", "Can't schedule Alarm", null);
                        }
                    }
                    else {
                        result.error("PLR003", "Can't parse AlarmData", null);
                    }
                }
                else {
                    if (AlarmManager.getController(this).cancelAlarm()) {
                        result.success(null);
                    }
                    else {
                        result.error("PLR005", "Can't cancel Alarm", null);
                    }
                }
                break;
            }
            case "requestAlarmPermission": {
                AlarmManager.getController(this).openAlarmSettings(this);
                result.success(null);
                break;
            }
            case "updateFavorites": {
                // When no controller is connected, the list is parked in pendingFavorites and the
                // call still succeeds. A later call replaces an earlier parked list.
                List<Integer> list = call.argument("playlist");
                if (list != null) {
                    int[] playlist = ArrayUtils.toIntArray(list);
                    if (controller != null) {
                        SessionCallback.sendFavorites(controller, playlist);
                        pendingFavorites = null;
                    }
                    else {
                        pendingFavorites = playlist;
                    }
                    result.success(null);
                }
                else {
                    result.error("PLR007", "Can't parse Playlist", null);
                }
                break;
            }
            default: {
                if (controller != null) {
                    switch (call.method) {
                        case "setTimer": {
                            Integer duration = call.argument("duration");
                            if (duration != null && duration > 0) {
                                // Dart sends milliseconds and the session gets whole seconds,
                                // truncated: 90,000 gives 90 and 1,500 gives 1.
                                int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(duration);
                                controller.getTransportControls()
                                    .sendCustomAction(SessionCallback.timerAction(seconds), null);
                            } else {
                                // A missing, zero or negative duration sends the bare prefix
                                // action instead of a timed one.
                                controller.getTransportControls()
                                    .sendCustomAction(SessionCallback.timerActionPrefix(), null);
                            }
                            result.success(null);
                            break;
                        }
                        case "play": {
                            Map<String, Object> map = call.argument("item");
                            Station item = map != null ? Station.fromMap(map) : null;
                            if (item != null) {
                                Bundle args;
                                // The playlist flag is true whenever the call has a "playlist"
                                // key, and the media id is the station id as a string.
                                if (call.hasArgument("playlist")) {
                                    args = SessionCallback.createItemBundle(item, true, ArrayUtils.toIntArray(call.argument("playlist")));
                                }
                                else {
                                    args = SessionCallback.createItemBundle(item, false, null);
                                }
                                controller.getTransportControls().playFromMediaId(String.valueOf(item.id), args);
                                result.success(null);
                            }
                            else {
                                result.error("PLR002", "Can't parse MediaItem", null);
                            }
                            break;
                        }
                        case "stop": {
                            controller.getTransportControls().stop();
                            result.success(null);
                            break;
                        }
                        default: {
                            result.notImplemented();
                            break;
                        }
                    }
                }
                else {
                    result.error("PLR001", "MediaController isn't connected: " + call.method, null);
                }
                break;
            }
        }
    }

    /**
     * Answers the "app/router" channel; getInitialLink resolves the launch intent and may reply
     * null.
     */
    public final void handleRouterCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getInitialLink": {
                result.success(resolveRoute(getIntent()));
                break;
            }
            default: {
                result.notImplemented();
                break;
            }
        }
    }

    /**
     * Answers the "app/activityChannel" channel; "crash" throws on the platform thread without
     * replying, and the other known methods open TestActivity with the method name as the "method"
     * extra.
     */
    public final void handleActivityChannelCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "crash": {
                throw new IllegalArgumentException("Test crash: Android");
            }
            case "startActivity":
            case "crashBackground":
            case "crashMethod": {
                Intent intent = new Intent(this, TestActivity.class);
                intent.putExtra("method", call.method);
                startActivity(intent);
                result.success(null);
                break;
            }
            default: {
                result.notImplemented();
                break;
            }
        }
    }

    /**
     * A missing language code or string list gives SRT001 instead of a sort.
     */
    public final void handleSortCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "localeAwareSort": {
                String languageCode = call.argument("languageCode");
                List<String> strings = call.argument("strings");
                if (languageCode != null && strings != null) {
                    result.success(sortIndices(languageCode, strings));
                }
                else {
                    result.error("SRT001", "Wrong arguments", null);
                }
                break;
            }
            default: {
                result.notImplemented();
                break;
            }
        }
    }

    // Returns the original indices of the strings in locale-aware sorted order
    public final ArrayList<Integer> sortIndices(String languageCode, List<String> strings) {
        // Each string is paired with its index, so the sort can report positions instead of
        // values.
        List<Pair<Integer, String>> pairs = new ArrayList<>(strings.size());
        for (int i = 0; i < strings.size(); i++) {
            pairs.add(Pair.create(i, strings.get(i)));
        }
        Collator collator = Collator.getInstance(new Locale(languageCode));
        // PRIMARY strength ignores case and accent differences. Collections.sort is stable, so
        // strings that compare equal keep their input order. For example, ["b", "A", "a"] with
        // "en" gives [1, 2, 0].
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(pairs, (pair1, pair2) -> collator.compare(pair1.second, pair2.second));
        ArrayList<Integer> indices = new ArrayList<>(pairs.size());
        for (Pair<Integer, String> pair: pairs) {
            indices.add(pair.first);
        }
        return indices;
    }

    /**
     * Snapshot for the player "init" call. Most keys are always present, with a null value when
     * unset, but playlist, favorites and isAlarmsRestricted are left out entirely when null.
     */
    public final HashMap<String, Object> buildState() {
        HashMap<String, Object> state = new HashMap<>();

        Station mediaItem = mediaItemState.getValue();
        state.put("mediaItem", mediaItem != null ? mediaItem.toMap() : null);

        state.put("state", stateLive.getValue());

        state.put("retryCount", retryCountLive.getValue());

        TrackInfo trackInfo = trackInfoLive.getValue();
        state.put("trackInfo", trackInfo != null ? trackInfo.toMap() : null);

        state.put("duration", durationLive.getValue());

        PlaybackPosition position = positionLive.getValue();
        state.put("position", position != null ? position.toMap() : null);

        int[] playlist = playlistLive.getValue();
        if (playlist != null) {
            state.put("playlist", playlist);
        }

        int[] favorites = favoritesLive.getValue();
        if (favorites != null) {
            state.put("favorites", favorites);
        }

        state.put("timerStopTime", timerStopTimeLive.getValue());

        state.put("castAvailable", castAvailableLive.getValue());

        // Alarm state comes from the alarm controller, not from the media session.
        AlarmHelper alarmHelper = AlarmManager.getController(this);
        AlarmData alarmData = alarmHelper.getAlarmData().getValue();
        state.put("alarmData", alarmData != null ? alarmData.toMap() : null);

        Boolean value = alarmHelper.isAlarmsRestricted();
        if (value != null) {
            state.put("isAlarmsRestricted", value);
        }

        return state;
    }

    /**
     * Track info becomes null when the metadata has no title, and duration becomes null when the
     * duration key is missing, so stale values are cleared.
     */
    public final void applyMetadata(MediaMetadataCompat metadata) {
        mediaItemState.setValue(Station.fromMediaMetadata(metadata));
        trackInfoLive.setValue(TrackInfo.from(metadata));
        if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DURATION)) {
            durationLive.setValue(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        }
        else {
            durationLive.setValue(null);
        }
    }

    public final void applyPlaybackState(PlaybackStateCompat playback) {
        // Position is rebuilt on every state update, so its wall-clock stamp follows the latest
        // session report.
        stateLive.setValue(playback.getState());

        positionLive.setValue(new PlaybackPosition(playback));

        Bundle extras = playback.getExtras();
        // A state without the retry-count extra clears the retry count.
        if (extras != null && extras.containsKey("com.renvezo.radiobox.player.MediaSession.KEY_RETRY_COUNT")) {
            retryCountLive.setValue(extras.getInt("com.renvezo.radiobox.player.MediaSession.KEY_RETRY_COUNT"));
        }
        else {
            retryCountLive.setValue(null);
        }
    }

    public final void applySessionExtras(Bundle extras) {
        // Playlist and favorites keep their previous values when their keys are absent, while a
        // missing timer stop time clears the timer.
        if (extras.containsKey("com.renvezo.radiobox.player.MediaSession.KEY_PLAYLIST")) {
            playlistLive.setValue(extras.getIntArray("com.renvezo.radiobox.player.MediaSession.KEY_PLAYLIST"));
        }
        if (extras.containsKey("com.renvezo.radiobox.player.MediaSession.KEY_FAVORITES")) {
            favoritesLive.setValue(extras.getIntArray("com.renvezo.radiobox.player.MediaSession.KEY_FAVORITES"));
        }
        if (extras.containsKey("com.renvezo.radiobox.player.MediaSession.KEY_TIMER_STOP_TIME")) {
            timerStopTimeLive.setValue(extras.getLong("com.renvezo.radiobox.player.MediaSession.KEY_TIMER_STOP_TIME"));
        }
        else {
            timerStopTimeLive.setValue(null);
        }
    }

    /**
     * Observers are bound to this activity's lifecycle, so LiveData delivers only while it is
     * started and replays the latest value when it becomes active. Each push uses playerChannel,
     * which must already be set.
     */
    public final void observeState() {
        mediaItemState.observe(this, this::pushMediaItem);
        stateLive.observe(this, this::pushState);
        retryCountLive.observe(this, this::pushRetryCount);
        trackInfoLive.observe(this, this::pushTrackInfo);
        durationLive.observe(this, this::pushDuration);
        positionLive.observe(this, this::pushPosition);
        playlistLive.observe(this, this::pushPlaylist);
        favoritesLive.observe(this, this::pushFavorites);
        timerStopTimeLive.observe(this, this::pushTimerStopTime);
        castAvailableLive.observe(this, this::pushCastAvailable);

        AlarmHelper alarmHelper = AlarmManager.getController(this);
        alarmHelper.getAlarmData().observe(this, this::pushAlarmData);
        alarmHelper.getAlarmsRestricted().observe(this, this::pushAlarmsRestricted);
    }

    /**
     * Static entry points used by ControllerCallback; each one applies the change to the
     * activity's live data.
     */
    public static void pushMetadata(MainActivity activity, MediaMetadataCompat metadata) {
        activity.applyMetadata(metadata);
    }

    public static void pushPlaybackState(MainActivity activity, PlaybackStateCompat playback) {
        activity.applyPlaybackState(playback);
    }

    public static void pushSessionExtras(MainActivity activity, Bundle extras) {
        activity.applySessionExtras(extras);
    }

    /**
     * Sends one key per message, so Dart merges partial updates; a null value is sent as is.
     */
    public void sendState(String key, Object value) {
        HashMap<String, Object> state = new HashMap<>(1);
        state.put(key, value);
        playerChannel.invokeMethod("setState", state);
    }

    private void pushMediaItem(Station value) {
        sendState("mediaItem", value != null ? value.toMap() : null);
    }

    private void pushState(Integer value) {
        sendState("state", value);
    }

    private void pushRetryCount(Integer value) {
        sendState("retryCount", value);
    }

    private void pushTrackInfo(TrackInfo value) {
        sendState("trackInfo", value != null ? value.toMap() : null);
    }

    private void pushDuration(Long value) {
        sendState("duration", value);
    }

    private void pushPosition(PlaybackPosition value) {
        sendState("position", value != null ? value.toMap() : null);
    }

    private void pushPlaylist(int[] value) {
        sendState("playlist", value);
    }

    private void pushFavorites(int[] value) {
        sendState("favorites", value);
    }

    private void pushTimerStopTime(Long value) {
        sendState("timerStopTime", value);
    }

    private void pushCastAvailable(Boolean value) {
        sendState("castAvailable", value);
    }

    private void pushAlarmData(AlarmData value) {
        sendState("alarmData", value != null ? value.toMap() : null);
    }

    private void pushAlarmsRestricted(Boolean value) {
        sendState("isAlarmsRestricted", value);
    }

    //*** Flutter Activity (lifecycle)

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The splash screen must be installed before super.onCreate.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        log(Log.VERBOSE, "onNewIntent: " + intent.getAction());
        handleIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // connect throws IllegalStateException when the browser is not disconnected; the catch
        // disconnects it and connects again.
        try {
            browser.connect();
        }
        catch (IllegalStateException e) {
            Log.w(TAG, e);
            FirebaseCrashlytics.getInstance().recordException(e);
            browser.disconnect();
            browser.connect();
        }
    }

    @Override
    public void onStop() {
        // The callback is removed before disconnecting, so no session change reaches the activity
        // after it stops; a failing disconnect is only logged.
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
            controller = null;
        }
        try {
            browser.disconnect();
        }
        catch (RuntimeException e) {
            Log.w(TAG, e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        super.onStop();
    }

    /**
     * Navigates only after the router channel exists; search queries are also saved for search
     * suggestions.
     */
    public final void handleIntent(@NonNull Intent intent) {
        String link = resolveRoute(intent);
        if (link != null && routerChannel != null) {
            routerChannel.invokeMethod("navigate", link);
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            SuggestionProvider.saveQuery(this, query);
        }
    }

    /**
     * Maps an intent to a Dart route: a search becomes "/search?q=" plus the URL-encoded query, a
     * view intent becomes its data string, and a media session launch becomes "#player". Other
     * actions, empty or missing actions, and a search without a query give null.
     */
    public final String resolveRoute(@Nullable Intent intent) {
        if (intent == null) {
            return null;
        }

        String intentAction = intent.getAction();
        if (TextUtils.isEmpty(intentAction)) {
            return null; // Leave route empty on empty intentAction
        }

        String route = null;
        switch (intentAction) {
            case Intent.ACTION_SEARCH -> {
                String query = intent.getStringExtra(SearchManager.QUERY);
                try {
                    // A space is encoded as "+", so "rock fm" becomes "/search?q=rock+fm". UTF-8
                    // is required on every Java platform, so the catch leaves route null only in
                    // theory.
                    route = query == null ? null : "/search?q=" + URLEncoder.encode(query, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Ignore
                }
            }
            case Intent.ACTION_VIEW ->
                route = intent.getDataString();
            case "com.renvezo.radiobox.player.PlaybackService.ACTION_MEDIA_SESSION" ->
                route = "#player";
        }
        return route;
    }

    //*** Flutter Engine (lifecycle)

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        log(Log.VERBOSE, "configureFlutterEngine");

        // Typing keys that nothing else handles starts a local search.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        applicationChannel = new MethodChannel(flutterEngine.getDartExecutor(), "app/application");
        applicationChannel.setMethodCallHandler(this::handleApplicationCall);

        routerChannel = new MethodChannel(flutterEngine.getDartExecutor(), "app/router");
        routerChannel.setMethodCallHandler(this::handleRouterCall);

        playerChannel = new MethodChannel(flutterEngine.getDartExecutor(), "app/player");
        playerChannel.setMethodCallHandler(this::handlePlayerCall);

        MethodChannel sortChannel = new MethodChannel(flutterEngine.getDartExecutor(), "app/sort");
        sortChannel.setMethodCallHandler(this::handleSortCall);

        MethodChannel activityChannel = new MethodChannel(flutterEngine.getDartExecutor(), "app/activityChannel");
        activityChannel.setMethodCallHandler(this::handleActivityChannelCall);

        // The factory reports cast availability straight into castAvailableLive, which
        // observeState forwards to Dart.
        mediaRouteViewFactory = new MediaRouteViewFactory(this, castAvailableLive::setValue);
        flutterEngine.getPlatformViewsController()
            .getRegistry()
            .registerViewFactory("MediaRouteView", mediaRouteViewFactory);

        // The browser targets PlaybackService with no root hints, and its callback drives
        // connectMediaController.
        browser = new MediaBrowserCompat(this,
                new ComponentName(this, PlaybackService.class),
                new BrowserConnectionCallback(),
                null);
        observeState();

        log(Log.VERBOSE, "configureFlutterEngine: DONE");
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        log(Log.VERBOSE, "cleanUpFlutterEngine");
        // Disposes the factory before the engine is cleaned up.
        mediaRouteViewFactory.dispose();
        super.cleanUpFlutterEngine(flutterEngine);
    }

    //*** Helper methods

    public static class TrackInfo implements Comparable<TrackInfo> {
        public final String title;
        public final String compilation;
        public final String artist;
        public final String coverUrl;

        public TrackInfo(MediaMetadataCompat metadata) {
            if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_TITLE)) {
                title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            }
            else {
                title = "";
            }
            if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_COMPILATION)) {
                compilation = metadata.getString(MediaMetadataCompat.METADATA_KEY_COMPILATION);
            }
            else {
                compilation = null;
            }
            if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_AUTHOR)) {
                artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_AUTHOR);
            }
            else {
                artist = null;
            }
            if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_ART_URI)) {
                coverUrl = metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
            }
            else {
                coverUrl = null;
            }
        }

        /**
         * Returns null when the title is empty, so metadata without a title clears the track info
         * in applyMetadata.
         */
        public static TrackInfo from(MediaMetadataCompat metadata) {
            TrackInfo result = new TrackInfo(metadata);
            return !result.hasTitle() ? null : result;
        }

        public final boolean hasTitle() {
            return !TextUtils.isEmpty(title);
        }

        @Override
        public int compareTo(TrackInfo o) {
            return title.compareTo(o.title);
        }

        /**
         * The title is always included; the other fields are included only when non-empty, and the
         * compilation goes under the key "name".
         */
        public HashMap<String, String> toMap() {
            HashMap<String, String> map = new HashMap<>(4);
            map.put("title", title);
            if (!TextUtils.isEmpty(compilation)) {
                map.put("name", compilation);
            }
            if (!TextUtils.isEmpty(artist)) {
                map.put("artist", artist);
            }
            if (!TextUtils.isEmpty(coverUrl)) {
                map.put("coverUrl", coverUrl);
            }
            return map;
        }
    }

    /**
     * Playback position stamped with the wall-clock time it was valid, so Dart can extrapolate
     * from it; instances are ordered by position alone.
     */
    public static class PlaybackPosition implements Comparable<PlaybackPosition> {
        public final long position;
        public final long updateTime;

        public PlaybackPosition(PlaybackStateCompat playbackState) {
            position = playbackState.getPosition();
            // Converts the state's elapsed-realtime stamp to wall-clock time: with elapsedRealtime
            // 50,000, a last update at 48,000 and a wall clock of 10,000,000, the age is 2,000 and
            // updateTime is 9,998,000.
            long elapsedTime = SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime();
            updateTime = System.currentTimeMillis() - elapsedTime;
        }

        @Override
        public int compareTo(PlaybackPosition o) {
            return Long.compare(position, o.position);
        }

        public HashMap<String, Long> toMap() {
            HashMap<String, Long> map = new HashMap<>(2);
            map.put("position", position);
            map.put("updateTime", updateTime);
            return map;
        }
    }

    public static void onBrowserConnected(MainActivity activity) {
        activity.connectMediaController();
    }

    public static void logFromBrowser(int priority, String msg) {
        log(priority, msg);
    }

    /**
     * Writes to logcat and adds a Crashlytics breadcrumb such as "[2] [MainActivity]
     * configureFlutterEngine" for a VERBOSE message.
     */
    public static void log(int priority, String msg) {
        Log.println(priority, TAG, msg);
        FirebaseCrashlytics.getInstance().log("[" + priority + "] [" + TAG + "] " + msg);
    }
}

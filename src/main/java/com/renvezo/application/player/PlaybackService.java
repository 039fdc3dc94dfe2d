/*
 * Media browser service for the player. onCreate wires the session, notification, audio, route and
 * playback objects, then publishes the session token. Browse and search requests detach their
 * Result, run a station-loading FutureTask on the single-thread executor, and end in sendItems,
 * which turns stations into playable items. Only one task per kind is kept: a newer request
 * cancels the older one, and finished favorites or country lists are reused while still current.
 */
package com.renvezo.application.player;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.media.utils.MediaConstants;

import com.renvezo.radiobox.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import app.playback.AudioServiceManager;
import app.playback.BackgroundTaskManager;
import app.playback.MediaHelper;
import app.playback.MediaRouteCallback;
import app.playback.PlaybackNotification;
import app.playback.PlayerControls;
import app.playback.PlayerEventListener;
import app.playback.PlayerMediaSession;
import app.playback.PreferenceReader;
import app.playback.ServiceManager;
import app.playback.SessionCallback;
import app.playback.Station;

import app.util.ArrayUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import loader.ImageLoader;

import androidx.preference.PreferenceManager;

public class PlaybackService extends MediaBrowserServiceCompat
{
    /**
     * Media IDs of the browse tree; onLoadChildren switches on them, and any other parent ID is
     * answered with null.
     */
    private static final String
        ROOT_ID = "com.renvezo.radiobox.player.PlaybackService.ROOT_ID",
        FAVORITES_ID = "com.renvezo.radiobox.player.PlaybackService.FAVORITES_ID",
        COUNTRY_ID = "com.renvezo.radiobox.player.PlaybackService.COUNTRY_ID";

    /**
     * One worker thread, so loads run one at a time in the order they were submitted. A task
     * cancelled while still queued returns at once when reached, because FutureTask.run does
     * nothing once the task is cancelled.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.myLooper());

    public ServiceManager serviceManager;
    public PlayerMediaSession sessionManager;
    public SessionCallback sessionController;
    public PlayerControls playbackController;

    public MediaHelper mediaHelper;

    public PreferenceReader config;

    // onLoadChildren
    public FutureTask<List<Station>> favoritesTask;
    /**
     * Its finished list is reused only while the newly built country URL equals lastCountryQuery.
     */
    public FutureTask<List<Station>> countryTask;
    // onSearch
    public FutureTask<List<Station>> searchTask;
    public String lastCountryQuery;
    /**
     * When true, the next start with a null intent clears it and logs one clearNotification
     * analytics event.
     */
    public boolean notificationPending;

    // lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
        log(Log.DEBUG, "onCreate");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        config = new PreferenceReader();
        mediaHelper = new MediaHelper(sp);
        AudioServiceManager audioManager = new AudioServiceManager(this);

        sessionController = new SessionCallback(this, config, mediaHelper);
        sessionManager = new PlayerMediaSession(this, config, mediaHelper, sessionController);
        MediaRouteCallback routeCallback = new MediaRouteCallback(this, sessionManager.getSession());
        // The notification needs the session, so it is built after the session manager and then
        // registered on it as its callback.
        PlaybackNotification notification = new PlaybackNotification(this, sessionManager.getSession());
        sessionManager.setCallback(notification);

        serviceManager = new ServiceManager(this, notification);

        BackgroundTaskManager backgroundManager = new BackgroundTaskManager(this, mediaHelper, sessionManager);
        PlayerEventListener playerEventListener = new PlayerEventListener(this, backgroundManager, serviceManager);
        playbackController = new PlayerControls(this, sp, config, mediaHelper,
                audioManager, backgroundManager, routeCallback, serviceManager, sessionManager, playerEventListener);

        // These four objects were built before PlayerControls existed, so the links between them
        // and the controller are completed here with setters.
        playerEventListener.setPlayer(playbackController);
        audioManager.setPlaybackListener(playbackController);
        sessionController.setPlayer(playbackController);
        routeCallback.setListener(playbackController);

        // Published last, after every collaborator is wired, so clients connecting through the
        // token reach a complete session.
        setSessionToken(sessionManager.getSessionToken());
    }

    @Override
    public void onDestroy() {
        log(Log.DEBUG, "onDestroy");

        sessionController.reset();
        sessionManager.release();
        playbackController.stopService();
        playbackController.cancelTimer();

        // cancel pending browse tasks
        if (favoritesTask != null)
            favoritesTask.cancel(true);
        if (searchTask != null)
            searchTask.cancel(true);
        if (countryTask != null)
            countryTask.cancel(true);
        // shutdown accepts no more tasks but lets a running one finish; tasks cancelled above do
        // nothing if they are still queued.
        executor.shutdown();
        playbackController.backgroundTasks.scheduler.shutdown();

        super.onDestroy();
    }

    // util

    public final void log(int level, String message) {
        // Each message goes to logcat and to the Crashlytics log, prefixed with hashCode so lines
        // from separate service instances can be told apart. For example, log(Log.DEBUG,
        // "onCreate") records "[3] [PlaybackService] [<hash>] onCreate".
        Log.println(level, "PlaybackService", "[" + hashCode() + "] " + message);
        FirebaseCrashlytics.getInstance().log("[" + level + "] [PlaybackService] [" + hashCode() + "] " + message);
    }

    // media browsing

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        log(Log.VERBOSE, "onGetRoot: " + clientPackageName + ", " + clientUid + ", " + rootHints);
        Bundle extras = new Bundle(1);
        extras.putBoolean(MediaConstants.BROWSER_SERVICE_EXTRAS_KEY_SEARCH_SUPPORTED, true);
        return new BrowserRoot(ROOT_ID, extras);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaItem>> result) {
        log(Log.VERBOSE, "onLoadChildren: " + parentId);
        switch (parentId)
        {
            case ROOT_ID:
                // The root lists exactly two browsable folders, with icons given as
                // android.resource URIs built by drawableUri.
                List<MediaItem> items = new ArrayList<>(2);
                Resources res = getResources();
                items.add(new MediaItem(new MediaDescriptionCompat.Builder()
                        .setMediaId(FAVORITES_ID)
                        .setTitle(getString(R.string.favorites))
                        .setIconUri(drawableUri(res, R.drawable.ic_favorited_48))
                        .build(), MediaItem.FLAG_BROWSABLE));
                items.add(new MediaItem(new MediaDescriptionCompat.Builder()
                        .setMediaId(COUNTRY_ID)
                        .setTitle(getString(R.string.yourCountry))
                        .setIconUri(drawableUri(res, R.drawable.ic_globe_48))
                        .build(), MediaItem.FLAG_BROWSABLE));
                result.sendResult(items);
                break;
            case COUNTRY_ID:
                loadCountryItems(result);
                break;
            case FAVORITES_ID:
                loadFavoriteItems(result);
                break;
            default:
                // Any other ID gets null, which the media browser framework reports to the client
                // as a failed load rather than an empty folder.
                result.sendResult(null);
                break;
        }
    }

    @Override
    public void onSearch(String query, Bundle extras, Result<List<MediaItem>> result) {
        log(Log.VERBOSE, "onSearch: " + query);
        // Only the latest search is kept; a new one cancels the previous task, whether it is still
        // queued or running.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        int limit = config.getInt("MEDIA_BROWSER_LIST_SIZE");
        String url = mediaHelper.buildSearchUrl(query, limit);
        // No URL could be built for this query, so the base implementation answers by sending a
        // null result.
        if (url == null) {
            super.onSearch(query, extras, result);
            return;
        }
        // detach() is required because the result is sent later from the task's callback.
        // Returning from onSearch without sending or detaching makes the framework throw
        // IllegalStateException.
        result.detach();
        searchTask = ImageLoader.loadStations(url, mainHandler, list -> onSearchLoaded(result, list));
        executor.execute(searchTask);
    }

    public static Uri drawableUri(Resources res, int resId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(res.getResourcePackageName(resId))
                .appendPath(res.getResourceTypeName(resId))
                .appendPath(res.getResourceEntryName(resId))
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log(Log.VERBOSE, "onStartCommand: " + (intent != null ? intent.getAction() : "intent == null"));
        // restart without an intent while flagged
        if ((intent == null) && notificationPending)
        {
            notificationPending = false;
            // analytics
            {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "clearNotification");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(Build.VERSION.SDK_INT));
                FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }

        if (intent != null) {
            // A real intent goes first to the service manager, then to the alarm controller; a
            // cancel-notification action then calls stopService on the controller.
            serviceManager.onStartCommand(intent);
            AlarmManager.getController(this).handleAlarmIntent(intent, playbackController, serviceManager);
            if ("com.renvezo.radiobox.player.PlaybackService.ACTION_CANCEL_NOTIFICATION".equals(intent.getAction()))
            {
                playbackController.stopService();
            }
        }

        // the intent was a media button event handled by the session
        if (MediaButtonReceiver.handleIntent(sessionManager.getSession(), intent) != null)
            serviceManager.onServiceCreate();

        // The Service default is START_STICKY for current target SDKs, so the system may restart a
        // killed service with the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        log(Log.DEBUG, "onTaskRemoved");
        // Requests a stop once the user removes the app's task.
        stopSelf();
    }

    // actual browsing

    public final void loadFavoriteItems(Result<List<MediaItem>> result) {
        // A null array fails the load with a null result. An empty array is answered at once with
        // an empty list, without starting a task.
        int[] ids = playbackController.getFavorites();
        if (ids == null) {
            result.sendResult(null);
            return;
        }
        if (ids.length < 1) {
            result.sendResult(Collections.emptyList());
            return;
        }

        // A finished list is reused only if its IDs match the current favorites in count and
        // order. For example, favorites [4, 9] reuse a cached list of stations 4 and 9, while [9,
        // 4] or [4, 9, 12] cancel the old task and start a new load.
        if (favoritesTask != null) {
            // if favorite get result
            List<Station> list = ArrayUtils.getOrNull(favoritesTask);
            // if get result and it's updated
            if ((list != null) && (list.size() == ids.length)) {
                boolean listOk = true;
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] != list.get(i).id) {
                        listOk = false;
                        break;
                    }
                }
                if (listOk) {
                    sendItems(result, list);
                    return;
                }
            }
            // no result yet or missing/new favorite detected
            favoritesTask.cancel(true);
        }
        String url = mediaHelper.buildStationsByIdUrl(ids);
        if (url == null) {
            result.sendResult(null);
            return;
        }
        result.detach();
        favoritesTask = ImageLoader.loadStations(url, mainHandler, list -> onFavoritesLoaded(result, list));
        executor.execute(favoritesTask);
    }

    private void onFavoritesLoaded(Result<List<MediaItem>> result, List<Station> items) {
        sendItems(result, items);
    }

    private void onSearchLoaded(Result<List<MediaItem>> result, List<Station> items) {
        sendItems(result, items);
    }

    /**
     * Country results are cached by URL, not by IDs. A finished list is reused only when the URL
     * built now from the configured list size equals lastCountryQuery. Otherwise, or when the
     * earlier task yields no list, that task is cancelled and a new one is started.
     */
    public final void loadCountryItems(Result<List<MediaItem>> result) {
        int limit = config.getInt("MEDIA_BROWSER_LIST_SIZE");
        String url = mediaHelper.buildCountryUrl(limit);
        if (url == null) {
            result.sendResult(null);
            return;
        }

        if (countryTask != null) {
            if (url.equals(lastCountryQuery)) {
                List<Station> list = ArrayUtils.getOrNull(countryTask);
                // if get result return immediately
                if (list != null) {
                    sendItems(result, list);
                    return;
                }
            }
            countryTask.cancel(true);
        }

        result.detach();
        // Recorded before the task starts, so the next call compares against the URL of the task
        // now held in countryTask.
        lastCountryQuery = url;
        countryTask = ImageLoader.loadStations(url, mainHandler, list -> onCountriesLoaded(result, list));
        executor.execute(countryTask);
    }

    private void onCountriesLoaded(Result<List<MediaItem>> result, List<Station> items) {
        sendItems(result, items);
    }

    /**
     * A null list from a load becomes a null result. Otherwise all station IDs are collected
     * first, because each description receives the full ID list: stations 4, 9 and 12 give [4, 9,
     * 12] to all three. Items are flagged playable only, so none opens as a folder.
     */
    public final void sendItems(Result<List<MediaItem>> result, List<Station> items) {
        if (items == null) {
            result.sendResult(null);
        } else {
            int[] stationIds = new int[items.size()];
            for (int i = 0; i < items.size(); i++) {
                stationIds[i] = items.get(i).id;
            }

            List<MediaItem> mediaItems = new ArrayList<>(items.size());
            for (Station station : items) {
                mediaItems.add(new MediaItem(station.toMediaDescription(mediaHelper, stationIds), MediaItem.FLAG_PLAYABLE));
            }
            result.sendResult(mediaItems);
        }
    }
}

/*
 * Runs radio playback as a media browser service. A MediaSession takes transport commands from
 * notifications, media buttons, car or watch screens and browser clients. Its SessionCallback
 * finds the station, either directly, through a load or search task, or from saved preferences,
 * and hands it to PlayerControl. PlayerControl owns the current Player, audio focus, wake and
 * Wi-Fi locks, foreground state, volume fades, the sleep timer and an alarm fallback tone, and
 * reports changes through applyPlaybackState and applyStationMetadata, which rebuild the session's
 * state and metadata from shared, reused builders. ServiceNotification and BackgroundTaskManager
 * read that published session state, not PlayerControl's fields, to draw the notification and to
 * ping and poll track titles while playing. onCreate must finish building the session first; if
 * the session cannot be created the service stops, and entry points that check mediaSession do
 * nothing.
 */
package com.renvezo.radiobox.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.ContentHelper;
import com.renvezo.radiobox.Intents;
import com.renvezo.radiobox.JobService;
import com.renvezo.radiobox.MainActivity;
import com.renvezo.radiobox.R;
import com.renvezo.radiobox.StationPagesActivity;
import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.parser.BundleParser;
import com.renvezo.radiobox.util.JsonReader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All helpers and builders are created in onCreate. If the MediaSessionCompat constructor throws,
 * onCreate returns early: mediaSession and mediaRouteManager stay null and the service asks to
 * stop. For that reason onDestroy, onStartCommand and onGetRoot test mediaSession before touching
 * any session-bound helper.
 */
public class PlaybackService extends MediaBrowserServiceCompat
{
    /**
     * Zero means "no station". getCurrentStationId returns it when there is no metadata or no
     * media id, and getNeighbourStationId returns it when there is no usable playlist. Callers
     * such as onSkipToNext, onSetRating and the ping runnable treat any id of zero or below as
     * nothing to act on.
     */
    public static final int DEFAULT_ID = 0;

    private Application application;

    private PlayerControl playerControl;
    private SessionCallback sessionCallback;
    private MediaRouteManager mediaRouteManager;
    private ServiceNotification serviceNotification;
    private BackgroundTaskManager backgroundTasks;
    /**
     * Set in onCreate when a leftover activity PendingIntent suggests an earlier process died
     * while in the foreground. It is read once, by the first onStartCommand that arrives without
     * an intent, which logs an analytics event and then clears the flag so the event is not sent
     * twice.
     */
    private boolean foregroundCrashed;

    private MediaSessionCompat mediaSession;
    private CopyOnWriteArrayList<Station> stationCacheList = new CopyOnWriteArrayList<>();
    // Helper objects
    private MediaMetadataCompat.Builder metadataBuilder;
    /**
     * Both builders are kept between updates rather than recreated. Each change therefore only
     * overwrites the keys it touches: updateMetadataTrack changes only the title keys, and the
     * station's id, artist and icon stay in place. In the same way, applyPlaybackState keeps the
     * timer custom actions that buildPlaybackState added.
     */
    private PlaybackStateCompat.Builder playbackStateBuilder;
    /**
     * One Bundle shared as the playback-state extras. buildPlaybackState writes or removes the
     * timer end time, and applyPlaybackState writes or removes the retry count. Because both write
     * into the same object, each update carries the other's key, and the bundle is only replaced
     * by null when both keys are gone.
     */
    private Bundle extras;
    /**
     * Holds the icon URL with the bitmap produced for it. Replaying a station with the same logo
     * URL reuses the bitmap instead of loading and processing it again. The cache is only replaced
     * when a new, valid bitmap is found.
     */
    private Pair<String, Bitmap> iconCache;
    /**
     * The station's default title, built as the city name followed by the formatted frequency, or
     * null without a city. updateMetadataTrack falls back to it whenever no track title is known,
     * for example after playback stops or polling gives up.
     */
    private String trackTitle;

    public PlaybackService()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        log(Log.VERBOSE, "onCreate");

        application = (Application)getApplication();

        playerControl = new PlayerControl(this);
        sessionCallback = new SessionCallback(this);
        serviceNotification = new ServiceNotification(this);
        backgroundTasks = new BackgroundTaskManager(this);

        long timerEnd = playerControl.loadTimerEnd();

        // The extras bundle must exist before buildPlaybackState runs, because that method writes
        // the timer end time into it or removes the key from it.
        extras = new Bundle();
        // mediaSession is still null here, so buildPlaybackState starts from the basic play and
        // prepare actions instead of copying a current state. It only adds the timer's end time
        // and its "disable" action if loadTimerEnd found an end time still in the future.
        playbackStateBuilder = buildPlaybackState(timerEnd);
        metadataBuilder = new MediaMetadataCompat.Builder();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // PendingIntent.getActivity with FLAG_NO_CREATE returns non-null only if an identical
        // PendingIntent already exists in the system. A new process only sees one if an earlier
        // instance created it and did not shut down cleanly, so its foreground notification may
        // still be showing. When the remote CLEAR_FOREGROUND flag is on, that notification is
        // removed and the event is remembered for onStartCommand.
        if(application.getRemoteBoolean("CLEAR_FOREGROUND") && PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_NO_CREATE) != null)
        {
            log(Log.INFO, "stopForeground(), maybe it was a crash");
            stopForeground(true);
            foregroundCrashed = true;
        }
        // FLAG_CANCEL_CURRENT cancels any matching PendingIntent that already exists and creates a
        // new one. Until the first station is played, the session activity simply opens
        // MainActivity as a new, cleared task.
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // This local bundle shadows the field of the same name. It becomes the session extras,
        // which are separate from the playback-state extras. The keys ask car and watch media
        // screens to keep room for the skip buttons even while the skip actions are disabled, so
        // the layout does not shift when a playlist appears.
        Bundle extras = new Bundle(4);
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true);
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true);
        extras.putBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_PREVIOUS", true);
        extras.putBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_NEXT", true);
        try
        {
            // The constructor can throw IllegalArgumentException. In that case the service logs
            // the error and asks to stop, leaving mediaSession null, which the null checks
            // elsewhere rely on.
            mediaSession = new MediaSessionCompat(this, "PlaybackService");
        }
        catch(IllegalArgumentException e)
        {
            Log.w("PlaybackService", e);
            log(Log.WARN, e.getMessage());
            stopSelf();
            return;
        }
        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // With a null handler the session delivers callbacks on the thread that set the callback,
        // here the main thread. The AsyncTask results and Handler runnables of this service run on
        // that same thread.
        mediaSession.setCallback(sessionCallback, null);
        mediaSession.setPlaybackState(playbackStateBuilder.build());
        mediaSession.setSessionActivity(activity);
        mediaSession.setRatingType(RatingCompat.RATING_HEART);
        mediaSession.setExtras(extras);

        // The token must be set before onGetRoot is answered, or browser clients have no session
        // to connect to.
        setSessionToken(mediaSession.getSessionToken());

        // Created after the session because MediaRouter is bound to this session in the
        // MediaRouteManager constructor.
        mediaRouteManager = new MediaRouteManager(this, mediaSession);
    }

    @Override
    public void onDestroy()
    {
        log(Log.VERBOSE, "onDestroy");

        if(mediaSession != null)
        {
            // Pending load and search tasks are cancelled first so they cannot call back into a
            // session that is about to be released. shutdown() then releases the player, stops
            // route discovery, deactivates the session and drops the foreground notification.
            // cancelTimerCallbacks removes only the in-memory timer: unlike cancelTimer it keeps
            // the stored end time, so the next onCreate can restore a sleep timer that has not yet
            // expired.
            sessionCallback.cancelTasks();
            playerControl.shutdown();
            playerControl.cancelTimerCallbacks();
            mediaSession.release();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        log(Log.VERBOSE, "onStartCommand: " + (intent != null ? intent.getAction() : "intent == null"));

        // A null intent means the system restarted the service rather than a client starting it.
        // Only the first such restart after a cleared leftover notification is logged, and the
        // flag is reset so later restarts are not counted.
        if(intent == null && foregroundCrashed)
        {
            foregroundCrashed = false;
            Bundle b = new Bundle();
            b.putString("content_type", "clearNotification");
            b.putString("item_id", String.valueOf(Build.VERSION.SDK_INT));
            application.getAnalytics().logEvent("select_content", b);
        }
        if(mediaSession != null)
        {
            // handleIntent passes a media-button KeyEvent carried by the intent to the session
            // callback and returns that event, or null for other intents. A button press may have
            // started this service with startForegroundService, so refreshForeground enters the
            // foreground at once and then returns to the previous foreground state.
            KeyEvent event = MediaButtonReceiver.handleIntent(mediaSession, intent);
            if(event != null)
                playerControl.refreshForeground();
            AlarmManager.handleAlarm(this, intent, sessionCallback);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);

        log(Log.VERBOSE, "onTaskRemoved");
        // Removing the app's task from the recent-apps list also asks the service to stop.
        stopSelf();
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints)
    {
        log(Log.VERBOSE, "onGetRoot: " + clientPackageName + ", " + clientUid + ", " + rootHints);
        // Browser clients only get a root while a session exists. Returning null refuses the
        // connection.
        if(mediaSession != null)
            return new MediaBrowserServiceCompat.BrowserRoot(ROOT_ID, null);
        return null;
    }

    /**
     * These ids form a two-level tree. The root has a single browsable child, the starred folder,
     * and the starred folder's items are loaded asynchronously.
     */
    private static final String ROOT_ID = "com.renvezo.radiobox.player.PlaybackService.ROOT_ID";
    private static final String STARRED_ID = "com.renvezo.radiobox.player.PlaybackService.STARRED_ID";

    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result)
    {
        log(Log.VERBOSE, "onLoadChildren: " + parentId);
        List<MediaBrowserCompat.MediaItem> list;
        // The root is answered at once with a single folder item. The starred folder is answered
        // later. Any other parent id gets null, which tells the client the id is unknown.
        switch(parentId)
        {
            case ROOT_ID:
                Bitmap header = BitmapFactory.decodeResource(getResources(), R.drawable.ic_favorites_grey);
                MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder();
                descriptionBuilder.setMediaId(STARRED_ID);
                descriptionBuilder.setTitle(getString(R.string.pageStarred));
                descriptionBuilder.setIconBitmap(header);
                MediaDescriptionCompat description = descriptionBuilder.build();
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description,
                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                list = new ArrayList<>(1);
                list.add(item);
                result.sendResult(list);
                break;
            case STARRED_ID:
                // detach() must be called before onLoadChildren returns. Otherwise the framework
                // expects the result right away, and StarredLoadTask's later sendResult would
                // throw IllegalStateException.
                result.detach();
                new StarredLoadTask(this, result).execute(new Void[0]);
                break;
            default:
                result.sendResult(null);
                break;
        }
    }

    /**
     * Only the duration key changes. Every other key stays as it is in the reused builder before
     * the metadata is published again.
     */
    void updateDuration(long duration)
    {
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        mediaSession.setMetadata(metadataBuilder.build());
    }

    /**
     * Fills the reused metadata builder for a new station and publishes it in one setMetadata call
     * at the end, so clients never see half-updated metadata. The podcast id and quality keys are
     * reset on every call so that values from an earlier station cannot carry over. The session
     * activity is also repointed at this station's page.
     */
    void applyStationMetadata(Station station, City city, long duration, int[] stationIds)
    {
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(station._id));
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, station.name);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, station.name);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, station.genres);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, station.description);
        metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(station.starred));
        // custom keys
        metadataBuilder.putLong(KEY_PODCAST_ID, 0);
        metadataBuilder.putString(KEY_QUALITY, null);
        // Podcasts are marked 1, other stations 0. applyPlaybackState reads this key to leave out
        // ACTION_PLAY and ACTION_PLAY_PAUSE for podcasts.
        metadataBuilder.putLong(KEY_IS_EXTERNAL, station.isPodcast() ? 1 : 0);
        // The playlist string is only written when ids are given. A null, as passed by skip and
        // restart, keeps the previous station's list in the reused builder.
        if(stationIds != null)
            metadataBuilder.putString(KEY_PLAYLIST_STR, androidx.media2.exoplayer.external.t0.a_2.B(",", stationIds));

        // Example: a city named "Town" plus the formatted frequency becomes the title. With no
        // city the title is null, so the title keys are cleared and later fallbacks in
        // updateMetadataTrack also stay null.
        if(city != null)
            trackTitle = city.name + Station.formatFrequency(station.frequency, station.status, ", ");
        else
            trackTitle = null;
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackTitle);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, trackTitle);

        String iconUri = application.getLogoUrl(station);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, iconUri);
        // TextUtils.equals also counts two nulls as equal, so a station without a logo URL can
        // reuse a cached entry whose URL is also null.
        if(iconCache != null && TextUtils.equals(iconCache.first, iconUri))
        {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, iconCache.second);
        }
        else
        {
            ArrayList<Bitmap> images = (ArrayList<Bitmap>)c.d.a.c.b_2.b(iconUri, c.d.a.b.d_2.c().d());
            // A missing or unusable first image (null, recycled or zero-sized) clears the icon
            // explicitly. Otherwise the reused builder would keep showing the previous station's
            // logo.
            if(!images.isEmpty())
            {
                Bitmap bitmap = images.get(0);
                if(bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0)
                {
                    bitmap = androidx.media2.exoplayer.external.t0.a_2.D(bitmap);
                    iconCache = Pair.create(iconUri, bitmap);
                    metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap);
                }
                else
                {
                    metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, null);
                }
            }
            else
            {
                metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, null);
            }
        }

        // The back stack is built from StationPagesActivity's parent chain, so pressing Back from
        // the session activity leads into the app instead of out of it.
        Intent intent = new Intent(this, StationPagesActivity.class);
        intent.putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID", station._id);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(StationPagesActivity.class);
        stackBuilder.addNextIntent(intent);
        // The request code is always 0, so every station shares the same PendingIntent slot.
        // FLAG_CANCEL_CURRENT replaces the old intent so that the new station id extra takes
        // effect.
        PendingIntent activity = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        mediaSession.setSessionActivity(activity);

        mediaSession.setMetadata(metadataBuilder.build());
    }

    /**
     * Returns the ping URL only when the callback's cached station is the one whose id is in the
     * session metadata. On a mismatch, or with no station, it returns null, and the ping runnable
     * then skips its round.
     */
    String getStreamUrl()
    {
        String url = null;
        Station station = sessionCallback.getStation();
        if(station != null && getCurrentStationId() == station._id)
            url = application.getPingUrl(station);
        return url;
    }

    /**
     * A KEY_TRACK_INFO_URL stored in the metadata takes precedence. Otherwise the station's track
     * URL is used, under the same cached-station-equals-metadata rule as getStreamUrl. Without
     * metadata the result is always null, and BackgroundTaskManager then starts no polling.
     */
    String getTrackInfoUrl()
    {
        String url = null;
        MediaControllerCompat mediaController = mediaSession.getController();
        MediaMetadataCompat metadata = mediaController.getMetadata();
        if(metadata != null)
        {
            url = metadata.getString(KEY_TRACK_INFO_URL);
            if(TextUtils.isEmpty(url))
            {
                url = null;
                Station station = sessionCallback.getStation();
                if(station != null && getCurrentStationId() == station._id)
                    url = application.getTrackUrl(station);
            }
        }
        return url;
    }

    /**
     * The media id is the decimal station id that applyStationMetadata writes. A value that is not
     * numeric would make parseInt throw NumberFormatException.
     */
    private int getCurrentStationId()
    {
        MediaControllerCompat mediaController = mediaSession.getController();
        MediaMetadataCompat metadata = mediaController.getMetadata();
        if(metadata == null)
            return DEFAULT_ID;
        String id = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        if(TextUtils.isEmpty(id))
            return DEFAULT_ID;
        return Integer.parseInt(id);
    }

    /**
     * A null or empty track falls back to the station's default title. Example: after
     * STATE_STOPPED the display title returns from the last song to "City, frequency". Only the
     * two title keys change before the metadata is published again.
     */
    private void updateMetadataTrack(String track)
    {
        log(Log.VERBOSE, "_updateMetadataTrack: " + track);
        if(TextUtils.isEmpty(track))
            track = trackTitle;
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, track);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, track);
        mediaSession.setMetadata(metadataBuilder.build());
    }

    /**
     * The playlist comes in two forms. KEY_PLAYLIST holds an int array in command extras;
     * KEY_PLAYLIST_STR holds comma-separated ids in extras and in metadata. readPlaylistExtras
     * reads both, and the array wins when both are present.
     */
    private static final String KEY_PLAYLIST = "com.renvezo.radiobox.player.PlaybackService.KEY_PLAYLIST";

    /**
     * Preference keys used to remember the last played station and its playlist. resume() reads
     * them back when a media button arrives with nothing loaded and MEDIA_BUTTON_AUTOPLAY is on.
     */
    private static final String KEY_LAST_STATION_ID = "com.renvezo.radiobox.player.PlaybackService.KEY_LAST_STATION_ID";
    private static final String KEY_LAST_PLAYLIST_STR = "com.renvezo.radiobox.player.PlaybackService.KEY_LAST_PLAYLIST_STR";

    private static final String ACTION_SET_CACHE = "com.renvezo.radiobox.player.PlaybackService.ACTION_SET_CACHE";
    /**
     * Station.fromBundle reads station fields under this key as a prefix. A single station uses
     * KEY_STATION + "."; cache entries use KEY_STATION + "." + index + ".", counting from 0 until
     * the first missing index.
     */
    private static final String KEY_STATION = "com.renvezo.radiobox.player.PlaybackService.KEY_STATION";

    private static final String KEY_PODCAST_ID = "com.renvezo.radiobox.player.PlaybackService.KEY_PODCAST_ID";
    private static final String KEY_IS_EXTERNAL = "com.renvezo.radiobox.player.PlaybackService.KEY_IS_EXTERNAL";
    public static final String KEY_QUALITY = "com.renvezo.radiobox.player.PlaybackService.KEY_QUALITY";
    private static final String KEY_PLAYLIST_STR = "com.renvezo.radiobox.player.PlaybackService.KEY_PLAYLIST_STR";

    private static final String ACTION_QUALITY = "com.renvezo.radiobox.player.PlaybackService.ACTION_QUALITY";

    private static final String KEY_TRACK_INFO_URL = "com.renvezo.radiobox.player.PlaybackService.KEY_TRACK_INFO_URL";

    /**
     * Written into the playback-state extras while a load is being retried. getStateText reads it
     * to show a retry message instead of the plain loading text.
     */
    private static final String KEY_RETRY_COUNT = "com.renvezo.radiobox.player.PlaybackService.KEY_RETRY_COUNT";
    /**
     * The timer end time is a wall-clock time in milliseconds. It is kept both in preferences, so
     * it survives a process restart, and in the playback-state extras, so clients can show a
     * countdown.
     */
    private static final String KEY_TIMER_END_TIME = "com.renvezo.radiobox.player.PlaybackService.KEY_TIMER_END_TIME";
    /**
     * Custom timer actions use this string as a prefix followed by a number of seconds, for
     * example ACTION_TIMER + "1800" for 30 minutes. The prefix alone cancels the timer.
     */
    private static final String ACTION_TIMER = "com.renvezo.radiobox.player.PlaybackService.ACTION_TIMER";

    private static final String ACTION_START_SERVICE = "com.renvezo.radiobox.player.PlaybackService.ACTION_START_SERVICE";

    /**
     * Builds a fresh playback-state builder. When the session exists it copies the current
     * actions, state and error, so that rebuilding only to change the timer does not reset
     * playback. If timerEnd is positive it stores the end time and adds a "disable timer" action
     * first; otherwise it removes the key and drops the extras if they become empty. It then
     * always appends five presets: 7200, 5400, 3600, 1800 and 900 seconds.
     */
    private PlaybackStateCompat.Builder buildPlaybackState(long timerEnd)
    {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        builder.setActions(
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID |
                PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH
        );
        // mediaSession is null when this runs from onCreate, so only the basic actions apply
        // there. Later rebuilds copy the current state instead.
        if(mediaSession != null)
        {
            PlaybackStateCompat curState = mediaSession.getController().getPlaybackState();
            if(curState != null)
            {
                builder.setActions(curState.getActions());
                builder.setState(
                        curState.getState(),
                        curState.getPosition(),
                        curState.getPlaybackSpeed(),
                        curState.getLastPositionUpdateTime());
                builder.setErrorMessage(
                        curState.getErrorCode(),
                        curState.getErrorMessage());
            }
        }
        Bundle customExtras = new Bundle(1);
        // Each custom action carries this flag so that watch media screens also list it.
        customExtras.putBoolean("android.support.wearable.media.extra.CUSTOM_ACTION_SHOW_ON_WEAR", true);
        if(timerEnd > 0)
        {
            extras.putLong(KEY_TIMER_END_TIME, timerEnd);
            builder.setExtras(extras);
            PlaybackStateCompat.CustomAction.Builder actionBuilder = new PlaybackStateCompat.CustomAction.Builder(
                    ACTION_TIMER,
                    getString(R.string.timer) + ": " + getString(R.string.disable),
                    R.drawable.ic_timer_off);
            actionBuilder.setExtras(customExtras);
            builder.addCustomAction(actionBuilder.build());
        }
        else
        {
            extras.remove(KEY_TIMER_END_TIME);
            // A retry count may still be in the shared extras, so the bundle is only replaced by
            // null when it is empty.
            builder.setExtras(!extras.isEmpty() ? extras : null);
        }
        // Example trace: a client sends ACTION_TIMER + "7200"; onCustomAction takes the text after
        // the prefix, parses it to 7200, and calls startTimer(7200), which schedules the stop in
        // two hours.
        PlaybackStateCompat.CustomAction.Builder actionBuilder = new PlaybackStateCompat.CustomAction.Builder(
                ACTION_TIMER + "7200",
                getString(R.string.timer) + ": " + getString(R.string.twoHours),
                R.drawable.ic_timer_2h);
        actionBuilder.setExtras(customExtras);
        builder.addCustomAction(actionBuilder.build());
        actionBuilder = new PlaybackStateCompat.CustomAction.Builder(
                ACTION_TIMER + "5400",
                getString(R.string.timer) + ": " + getString(R.string.minutesLeft, 90),
                R.drawable.ic_timer_90);
        actionBuilder.setExtras(customExtras);
        builder.addCustomAction(actionBuilder.build());
        actionBuilder = new PlaybackStateCompat.CustomAction.Builder(
                ACTION_TIMER + "3600",
                getString(R.string.timer) + ": " + getString(R.string.oneHour),
                R.drawable.ic_timer_1h);
        actionBuilder.setExtras(customExtras);
        builder.addCustomAction(actionBuilder.build());
        actionBuilder = new PlaybackStateCompat.CustomAction.Builder(
                ACTION_TIMER + "1800",
                getString(R.string.timer) + ": " + getString(R.string.minutesLeft, 30),
                R.drawable.ic_timer_30);
        actionBuilder.setExtras(customExtras);
        builder.addCustomAction(actionBuilder.build());
        actionBuilder = new PlaybackStateCompat.CustomAction.Builder(
                ACTION_TIMER + "900",
                getString(R.string.timer) + ": " + getString(R.string.minutesLeft, 15),
                R.drawable.ic_timer_15);
        actionBuilder.setExtras(customExtras);
        builder.addCustomAction(actionBuilder.build());
        return builder;
    }

    /**
     * Returns STATE_NONE when the session has no state yet.
     */
    static int getPlaybackState(PlaybackService service)
    {
        PlaybackStateCompat state = service.mediaSession.getController().getPlaybackState();
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    /**
     * The rebuilt builder replaces the stored one. applyPlaybackState reuses playbackStateBuilder
     * and does not rebuild custom actions itself, so this is how later state updates keep the
     * right timer actions and extras.
     */
    static void updatePlaybackTimer(PlaybackService service, long timerEnd)
    {
        PlaybackStateCompat.Builder builder = service.playbackStateBuilder = service.buildPlaybackState(timerEnd);
        service.mediaSession.setPlaybackState(builder.build());
    }

    /**
     * Works out the allowed actions from the new state and publishes the state. Other code reads
     * these bits rather than the state code: ServiceNotification, the ping runnable and route
     * handling all treat ACTION_PAUSE as "playing". Example: a station that is not a podcast, in
     * STATE_PLAYING with duration -1 and a three-id playlist, gets the base actions plus
     * PLAY_PAUSE, SKIP_TO_PREVIOUS, SKIP_TO_NEXT, PAUSE and STOP, but not SEEK_TO.
     */
    void applyPlaybackState(int state, long position, long duration, long positionTime,
                            int loadRetryCount, int errorCode, CharSequence errorMessage)
    {
        PlaybackStateCompat.Builder builder = playbackStateBuilder;
        MediaMetadataCompat mediaMetadata = mediaSession.getController().getMetadata();
        // Without metadata the station counts as not external, so the play actions are offered.
        boolean isExternal = mediaMetadata != null &&
                mediaMetadata.getLong(KEY_IS_EXTERNAL) != 0;
        long actions = PlaybackStateCompat.ACTION_SET_RATING |
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID |
                PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH;
        if(!isExternal)
            actions |= PlaybackStateCompat.ACTION_PLAY_PAUSE;
        if(sessionCallback.hasPlaylistSequence())
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        if(sessionCallback.hasPlaylist())
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        switch(state)
        {
            case PlaybackStateCompat.STATE_NONE:
                if(!isExternal)
                    actions |= PlaybackStateCompat.ACTION_PLAY;
                break;
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_PAUSED:
                actions |= PlaybackStateCompat.ACTION_STOP;
                if(!isExternal)
                    actions |= PlaybackStateCompat.ACTION_PLAY;
                // Seeking is only offered when the duration is known. updatePosition stores -1 for
                // live streams, so they never get ACTION_SEEK_TO, and the notification then shows
                // stop instead of pause.
                if(duration > 0)
                    actions |= PlaybackStateCompat.ACTION_SEEK_TO;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
                actions |= PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
                if(duration > 0)
                    actions |= PlaybackStateCompat.ACTION_SEEK_TO;
                break;
            case PlaybackStateCompat.STATE_ERROR:
                actions |= PlaybackStateCompat.ACTION_STOP;
                if(!isExternal)
                    actions |= PlaybackStateCompat.ACTION_PLAY;
        }
        builder.setActions(actions);
        // The speed is always 1.0. positionTime is the elapsedRealtime value recorded by
        // updatePosition, which clients use to extrapolate the position.
        builder.setState(state, position, 1.0f, positionTime);
        builder.setErrorMessage(errorCode, errorMessage);
        // The retry count goes into the shared extras; any count of zero or below removes it, so
        // the retry text disappears once loading succeeds.
        if(loadRetryCount > 0)
            extras.putInt(KEY_RETRY_COUNT, loadRetryCount);
        else
            extras.remove(KEY_RETRY_COUNT);
        builder.setExtras(!extras.isEmpty() ? extras : null);
        mediaSession.setPlaybackState(builder.build());

        // STOPPED and NONE drop the last polled track title and go back to the station's default
        // title.
        if(state == PlaybackStateCompat.STATE_STOPPED || state == PlaybackStateCompat.STATE_NONE)
            updateMetadataTrack(null);
    }

    /**
     * Turns a playback state into status text. For stopped, none, playing and paused, a non-empty
     * description such as the station subtitle wins. Loading-type states show "retry N" when the
     * extras carry a retry count, otherwise a loading text. A null state counts as STATE_NONE, and
     * since NONE has no text of its own, it yields null unless a description is given. An
     * IndexOutOfBoundsException from a lookup also makes the method return null.
     */
    @SuppressLint("SwitchIntDef")
    public static CharSequence getStateText(Context context, PlaybackStateCompat state, CharSequence description)
    {
        int stateCode = state != null ? state.getState() : PlaybackStateCompat.STATE_NONE;
        if(!TextUtils.isEmpty(description) && (stateCode == PlaybackStateCompat.STATE_STOPPED ||
                stateCode == PlaybackStateCompat.STATE_NONE ||
                stateCode == PlaybackStateCompat.STATE_PLAYING ||
                stateCode == PlaybackStateCompat.STATE_PAUSED))
            return description;
        switch(stateCode)
        {
            case PlaybackStateCompat.STATE_STOPPED:
                try
                {
                    return context.getString(R.string.stateStopped);
                }
                catch(IndexOutOfBoundsException ignore)
                {
                }
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                try
                {
                    return context.getString(R.string.statePaused);
                }
                catch(IndexOutOfBoundsException ignore)
                {
                }
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                try
                {
                    return context.getString(R.string.statePlaying);
                }
                catch(IndexOutOfBoundsException ignore)
                {
                }
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                try
                {
                    Bundle extras = state.getExtras();
                    if(extras != null && extras.containsKey(KEY_RETRY_COUNT))
                        return context.getString(R.string.stateRetry,
                                extras.getInt(KEY_RETRY_COUNT));
                    return context.getString(R.string.stateLoading);
                }
                catch(IndexOutOfBoundsException ignore)
                {
                }
                break;
            case PlaybackStateCompat.STATE_ERROR:
                try
                {
                    return context.getString(R.string.stateError);
                }
                catch(IndexOutOfBoundsException ignore)
                {
                }
                break;
        }
        return null;
    }

    /**
     * Holds the station, city and playlist that the session is currently working with, plus the
     * one pending load or search task. It keeps only a weak reference to the service, and each
     * handler returns early once the service has been collected. Every new play, prepare, skip or
     * search command cancels the pending task first, so a slow earlier load cannot override the
     * newer command.
     */
    private static class SessionCallback extends MediaSessionCompat.Callback
    {
        private final WeakReference<PlaybackService> serviceRef;
        private StationLoadTask stationLoadTask;
        private SearchTask searchTask;
        private Station station;
        private City city;
        private int[] playlist;

        SessionCallback(PlaybackService service)
        {
            serviceRef = new WeakReference<>(service);
        }

        /**
         * True only for two or more ids. A single-station list offers no skip actions and has no
         * neighbours.
         */
        public boolean hasPlaylist()
        {
            return playlist != null && playlist.length > 1;
        }

        public boolean hasPlaylistSequence()
        {
            return playlist != null && playlist.length > 1;
        }

        /**
         * Example: "12,7,30" becomes {12, 7, 30}. An empty string clears the playlist, and a piece
         * that is not numeric throws NumberFormatException. An int array under KEY_PLAYLIST, if
         * present, replaces whatever the string gave. If neither key is present, the previous
         * playlist is kept.
         */
        private void readPlaylistExtras(Bundle extras)
        {
            if(extras.containsKey(PlaybackService.KEY_PLAYLIST_STR))
            {
                String playlistStr = extras.getString(PlaybackService.KEY_PLAYLIST_STR);
                if(!TextUtils.isEmpty(playlistStr))
                {
                    String[] ids = playlistStr.split(",");
                    playlist = new int[ids.length];
                    for(int i = 0; i < ids.length; i++)
                        playlist[i] = Integer.parseInt(ids[i]);
                }
                else
                {
                    playlist = null;
                }
            }
            if(extras.containsKey(PlaybackService.KEY_PLAYLIST))
            {
                playlist = extras.getIntArray(PlaybackService.KEY_PLAYLIST);
            }
        }

        /**
         * A station in the extras replaces the cached one, so playStation can play it at once
         * instead of loading it when the ids match. The call counts as an alarm only when the
         * extras contain the alarm station key. mediaId must be a decimal station id, or parseInt
         * throws NumberFormatException.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras)
        {
            if(serviceRef.get() == null)
                return;

            log(Log.VERBOSE, "onPlayFromMediaId: " + mediaId);
            cancelTasks();
            boolean isAlarm = false;
            if(extras != null)
            {
                Station newStation = Station.fromBundle(extras,
                        PlaybackService.KEY_STATION + ".");
                if(newStation != null)
                    station = newStation;

                readPlaylistExtras(extras);
                isAlarm = extras.containsKey("com.renvezo.radiobox.player.AlarmManager.KEY_STATION_ID");
            }
            playStation(Integer.parseInt(mediaId), playlist, isAlarm);
        }

        /**
         * Loads the station without the foreground start that playStation does first, and passes
         * false where playStation passes true.
         */
        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras)
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            log(Log.VERBOSE, "onPrepareFromMediaId: " + mediaId);
            cancelTasks();
            if(extras != null)
                readPlaylistExtras(extras);
            stationLoadTask = new StationLoadTask(service, false, playlist, false);
            stationLoadTask.execute(new Integer[]{Integer.valueOf(mediaId)});
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras)
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            log(Log.VERBOSE, "onPlayFromSearch: " + query);
            cancelTasks();
            // The service goes into the foreground before the asynchronous search starts, so it
            // keeps running while the search task works.
            service.playerControl.ensureForeground();
            searchTask = new SearchTask(service, service.application.getCountryId());
            searchTask.execute(new String[]{query});
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras)
        {
            log(Log.VERBOSE, "onPrepareFromSearch: " + query);
        }

        /**
         * cancel(true) may interrupt a running task, and the fields are cleared so a later call
         * does not cancel a task that has already been replaced.
         */
        public void cancelTasks()
        {
            if(stationLoadTask != null)
            {
                stationLoadTask.cancel(true);
                stationLoadTask = null;
            }
            if(searchTask != null)
            {
                searchTask.cancel(true);
                searchTask = null;
            }
        }

        @Override
        public void onPlay()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            log(Log.VERBOSE, "onPlay");
            cancelTasks();
            // PlayerControl.resume decides what happens: continue the existing player, replay the
            // cached station, or autoplay the last saved station.
            service.playerControl.resume(station, city);
        }

        @Override
        public void onPause()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            log(Log.VERBOSE, "onPause");
            cancelTasks();
            service.playerControl.pause();
        }

        @Override
        public void onSeekTo(long position)
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            log(Log.VERBOSE, "onSeekTo: " + position);
            // Seeking does not cancel pending tasks, so a station still loading goes on loading.
            service.playerControl.seek(position);
        }

        @Override
        public void onStop()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            log(Log.VERBOSE, "onStop");
            cancelTasks();
            // shutdown ends with ServiceManager.stop, which removes the notification and calls
            // stopSelf.
            service.playerControl.shutdown();
        }

        @Override
        public void onSkipToNext()
        {
            if(serviceRef.get() == null)
                return;

            log(Log.VERBOSE, "onSkipToNext");
            cancelTasks();
            // Passes a null playlist, so play() neither rewrites the stored playlist string nor
            // the saved one, and the current list stays the order for further skips. With no
            // cached station, id 0 is looked up; it is not in the list, so the first entry plays.
            int stationId = getNeighbourStationId(station != null ? station._id : 0, 1);
            if(stationId > 0)
                playStation(stationId, null, false);
        }

        @Override
        public void onSkipToPrevious()
        {
            if(serviceRef.get() == null)
                return;

            log(Log.VERBOSE, "onSkipToPrevious");
            cancelTasks();
            int stationId = getNeighbourStationId(station != null ? station._id : 0, -1);
            if(stationId > 0)
                playStation(stationId, null, false);
        }

        /**
         * Steps through the playlist with wrap-around. Example with {12, 7, 30}: from 30 going
         * forward, index 3 becomes 3 - 3 = 0, giving 12; from 12 going back, index -1 becomes 3 +
         * (-1) = 2, giving 30. An id not in the list gives the first entry. With fewer than two
         * ids it returns DEFAULT_ID, which callers skip.
         */
        private int getNeighbourStationId(int stationId, int neighbourIncrement)
        {
            if(playlist != null && playlist.length > 1)
            {
                for(int i = 0; i < playlist.length; i++)
                {
                    if(playlist[i] == stationId)
                    {
                        int neighbourIndex = i + neighbourIncrement;
                        if(neighbourIndex < 0)
                            return playlist[playlist.length + neighbourIndex];
                        else if(neighbourIndex >= playlist.length)
                            return playlist[neighbourIndex - playlist.length];
                        else
                            return playlist[neighbourIndex];
                    }
                }
                return playlist[0];
            }
            return DEFAULT_ID;
        }

        @Override
        public void onSetRating(RatingCompat rating)
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            log(Log.VERBOSE, "onSetRating: " + rating);
            // Only heart ratings are handled, and they apply to the station whose id is in the
            // session metadata. The cached Station object is passed only when it is that same
            // station, so StarTask can save through it; otherwise StarTask updates the station row
            // by id.
            if(rating.getRatingStyle() != RatingCompat.RATING_HEART)
                return;
            int stationId = service.getCurrentStationId();
            if(stationId <= 0)
                return;
            Station station = null;
            if(this.station != null && this.station._id == stationId)
                station = this.station;
            new StarTask(service, stationId, station).execute(new Boolean[]{rating.hasHeart()});
            // With a pair token present, the change is also queued as a job so another side learns
            // of it.
            if(service.application.hasPairToken())
                JobService.enqueue(service, Intents.createStarredIntent(stationId, rating.hasHeart()));
        }

        /**
         * Rates the station named by the media id in the extras rather than the one currently
         * playing. Missing extras, an empty id, an id of zero or below, or a rating that is not a
         * heart are ignored.
         */
        @Override
        public void onSetRating(RatingCompat rating, Bundle extras)
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            log(Log.VERBOSE, "onSetRating: " + rating + "; " + extras);
            if(extras == null)
                return;
            if(rating.getRatingStyle() != RatingCompat.RATING_HEART)
                return;
            String extrasMediaId = extras.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
            if(TextUtils.isEmpty(extrasMediaId))
                return;
            int stationId = Integer.parseInt(extrasMediaId);
            if(stationId <= 0)
                return;
            Station station = null;
            if(this.station != null && this.station._id == stationId)
                station = this.station;
            new StarTask(service, stationId, station).execute(new Boolean[]{rating.hasHeart()});
            if(service.application.hasPairToken())
                JobService.enqueue(service, Intents.createStarredIntent(stationId, rating.hasHeart()));
        }

        @Override
        public void onCustomAction(String action, Bundle extras)
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            log(Log.VERBOSE, "onCustomAction: " + action + "; " + extras);

            if(ACTION_SET_CACHE.equals(action))
            {
                if(extras != null)
                {
                    List<Station> stations = new ArrayList<>();
                    int index = 0;
                    do
                    {
                        Station station = Station.fromBundle(extras,
                                PlaybackService.KEY_STATION + "." + index + ".");
                        if(station != null)
                            stations.add(station);
                        else
                            break;
                        index++;
                    }
                    while(true);
                }
            }
            else if(action.startsWith(ACTION_TIMER))
            {
                // Example: ACTION_TIMER + "900" leaves "900", a 15-minute timer. The bare prefix
                // leaves an empty string, so seconds stays 0 and the timer is cancelled. Text that
                // is not a number throws NumberFormatException.
                String timerStr = action.substring(ACTION_TIMER.length());
                int seconds = 0;
                if(!TextUtils.isEmpty(timerStr))
                    seconds = Integer.parseInt(timerStr);
                if(seconds > 0)
                    service.playerControl.startTimer(seconds);
                else
                    service.playerControl.cancelTimer();
            }
            else if(ACTION_QUALITY.equals(action))
            {
                if(extras != null)
                {
                    Station station = this.station;
                    if(station != null)
                    {
                        extras.getString(KEY_QUALITY);

                        PlaybackStateCompat state = service.mediaSession.getController().getPlaybackState();
                        boolean isPlaying = ((state != null ? state.getActions() : 0)
                                & PlaybackStateCompat.ACTION_PAUSE) != 0;
                        if(isPlaying)
                            restartPlayback();
                    }
                }
            }
        }

        public Station getStation()
        {
            return station;
        }

        /**
         * Replays the cached station from the start, with no playlist and not as an alarm.
         * createPlayer runs again, so a newly selected cast route gets a CastPlayer.
         */
        public void restartPlayback()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            if(station != null)
                service.playerControl.play(station, city, null, false);
        }

        /**
         * If the cached station already has this id it plays at once. Otherwise the service enters
         * the foreground before the asynchronous load, and the task is stored so the next command
         * can cancel it.
         */
        public void playStation(final int stationId, final int[] playlist, final boolean isAlarm)
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            if(station != null && station._id == stationId)
            {
                service.playerControl.play(station, city, playlist, isAlarm);
            }
            else
            {
                service.playerControl.ensureForeground();
                stationLoadTask = new StationLoadTask(service, true, playlist, isAlarm);
                stationLoadTask.execute(new Integer[]{Integer.valueOf(stationId)});
            }
        }

        public void setStation(Station station, City city)
        {
            this.station = station;
            this.city = city;
        }

        public void setPlaylistIds(int[] playlistIds)
        {
            playlist = playlistIds;
        }

        /**
         * Only updates the cached object when it is that station, so a later onPlay uses the new
         * starred flag.
         */
        public void updateStarred(int stationId, boolean starred)
        {
            Station station = this.station;
            if(station != null && station._id == stationId)
            {
                station.starred = starred;
            }
        }

        private void log(int priority, String message)
        {
            PlaybackService service = serviceRef.get();
            if(service != null)
                service.log(priority, message);
        }
    }

    /**
     * Package-level entry points that forward to the inner controllers, so code outside this class
     * can play a station or set the cached station and playlist without touching the callbacks.
     */
    void play(Station station, City city, int[] stationIds, boolean isAlarm)
    {
        playerControl.play(station, city, stationIds, isAlarm);
    }

    void setStation(Station station, City city)
    {
        sessionCallback.setStation(station, city);
    }

    void setPlaylist(int[] playlistIds)
    {
        sessionCallback.setPlaylistIds(playlistIds);
    }

    /**
     * Owns the current Player and everything tied to it: position and duration, volume and fades,
     * alarm mode with its fallback tone, the sleep timer, audio focus through AudioServiceManager,
     * and locks and foreground state through ServiceManager. It changes session state only through
     * applyPlaybackState, and reads configuration through the application's remote values. It
     * holds the service weakly; each method does nothing once the service has been collected.
     */
    static class PlayerControl
    {
        /**
         * Turns Player callbacks into session states and into acquiring or releasing resources.
         * The paused and stopped states keep audio focus and the noisy receiver, while finished
         * and error states release them.
         */
        private class PlayerListener implements Player.PlayerListener
        {
            /**
             * Publishes STATE_ERROR first, so the notification built at the end of this method
             * shows the error. It then drops the noisy receiver, audio focus, background tasks and
             * locks, and detaches the foreground notification without removing it. In alarm mode
             * it falls back to the system alarm tone, so a wake-up alarm still sounds when the
             * stream fails.
             */
            private void handleError(int errorCode, CharSequence errorMessage)
            {
                PlaybackService service = serviceRef.get();
                if(service == null)
                    return;

                reportError(errorCode, errorMessage);

                audioFocus.unregisterNoisyReceiver();
                audioFocus.abandonFocus();
                service.backgroundTasks.stop();
                serviceHolder.releaseWifiLock();
                serviceHolder.releaseWakeLock();
                serviceHolder.pause();

                service.serviceNotification.update();

                int stationId = service.getCurrentStationId();
                Bundle b = new Bundle();
                b.putString("content_type", "onPlayError");
                b.putString("item_id", String.valueOf(stationId));
                service.application.getAnalytics().logEvent("select_content", b);

                if(alarmMode)
                    startAlarmTone();
            }

            @Override
            public void onError(int errorCode, CharSequence errorMessage)
            {
                handleError(errorCode, errorMessage);
            }

            /**
             * Publishes BUFFERING with the retry count, so the notification reads "retry N"
             * instead of "loading".
             */
            @Override
            public void onLoadRetry(int retryCount)
            {
                PlaybackService service = serviceRef.get();
                if(service == null)
                    return;

                log(Log.VERBOSE, "onLoadRetry: " + retryCount);
                retryLoad(retryCount);
                service.serviceNotification.update();
            }

            /**
             * Re-publishes the current state with the new position. The notification is only
             * refreshed while playing, because only then does it show the chronometer.
             */
            @Override
            public void onSeek(long seek, long duration)
            {
                PlaybackService service = serviceRef.get();
                if(service == null)
                    return;

                log(Log.VERBOSE, "onSeek: seek: " + seek + "; " + duration);
                updatePosition(seek, duration);
                int state = getPlaybackState(service);
                updatePlaybackState(state);
                if(state == PlaybackStateCompat.STATE_PLAYING)
                    service.serviceNotification.update();
            }

            @Override
            public void onStateChanged(int state, long seek, long duration)
            {
                PlaybackService service = serviceRef.get();
                if(service == null)
                    return;

                log(Log.VERBOSE, "onStateChanged: " + b.g.b.g_2.e(state) + "; seek: " + seek + "; " + duration);
                updatePosition(seek, duration);
                switch(b.g.b.g_2.b(state))
                {
                    case 0: // buffering
                    {
                        PlaybackService service2 = serviceRef.get();
                        if(service2 != null)
                        {
                            updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING);
                            service2.serviceNotification.update();
                        }
                    }
                    break;
                    case 1: // playing
                    {
                        PlaybackService service2 = serviceRef.get();
                        if(service2 != null)
                        {
                            // fadeInStep runs before alarmMode is cleared, so it picks the alarm
                            // fade step for an alarm start. Clearing the flag afterwards means a
                            // later error does not play the alarm tone once the stream has
                            // actually played.
                            fadeInStep();
                            alarmMode = false;
                            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                            service2.backgroundTasks.start();
                            serviceHolder.start();
                        }
                    }
                    break;
                    case 2: // finished
                    {
                        PlaybackService service2 = serviceRef.get();
                        if(service2 != null)
                        {
                            updatePlaybackState(PlaybackStateCompat.STATE_NONE);
                            // A finished stream releases focus and the noisy receiver as the error
                            // path does, and the notification stays in a detachable state.
                            audioFocus.unregisterNoisyReceiver();
                            audioFocus.abandonFocus();
                            service2.backgroundTasks.stop();
                            serviceHolder.releaseWifiLock();
                            serviceHolder.releaseWakeLock();
                            serviceHolder.pause();
                            service2.serviceNotification.update();
                        }
                    }
                    break;
                    case 3: // paused
                    {
                        PlaybackService service2 = serviceRef.get();
                        if(service2 != null)
                        {
                            // Pausing keeps audio focus and the noisy receiver, so a focus gain
                            // after a transient loss can resume. Only the background tasks and
                            // locks are released.
                            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
                            service2.backgroundTasks.stop();
                            serviceHolder.releaseWifiLock();
                            serviceHolder.releaseWakeLock();
                            service2.serviceNotification.update();
                        }
                    }
                    break;
                    case 4: // stopped
                    {
                        PlaybackService service2 = serviceRef.get();
                        if(service2 != null)
                        {
                            updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
                            service2.backgroundTasks.stop();
                            serviceHolder.releaseWifiLock();
                            serviceHolder.releaseWakeLock();
                            service2.serviceNotification.update();
                        }
                    }
                    break;
                    case 5: // error
                        // Uses the service fetched at the top of the callback and reports a
                        // generic app error with the localized error text.
                        handleError(PlaybackStateCompat.ERROR_CODE_APP_ERROR, service.getString(R.string.stateError));
                        break;
                }
            }
        }

        /**
         * The single listener instance that createPlayer attaches to each new player.
         * releasePlayer detaches it from the old player, so late callbacks from that player are
         * not applied.
         */
        private final PlayerListener playerListener = new PlayerListener();

        private final WeakReference<PlaybackService> serviceRef;
        private final AudioServiceManager audioFocus;
        private final ServiceManager serviceHolder;

        /**
         * -1 means unknown, which is also what updatePosition stores for streams without a
         * positive duration. positionTime is the elapsedRealtime value at which position was
         * taken.
         */
        private long position = -1;
        private long duration = -1;
        private long positionTime = SystemClock.elapsedRealtime();
        private Player player;
        private final ConnectivityManager connectivityManager;

        /**
         * True only after a transient focus loss paused the player. onAudioFocusGain resumes only
         * in that case, so a user pause is not undone by getting focus back.
         */
        private boolean paused;
        private static final float MAX_VOLUME = 1;
        /**
         * The last volume set, kept even when there is no player. The next fade continues from it,
         * and fadeInStep re-applies it to a new player.
         */
        private float volume = MAX_VOLUME;
        /**
         * Volume change per 500 ms fade tick. Positive means fading in, negative means fading out,
         * and 0 means no fade. It also tells whether a fadeRunnable chain is pending, so only one
         * chain is posted at a time.
         */
        private float fadeStep;

        /**
         * Set by play() for alarm starts. It is cleared by user actions (pause, seek, resume,
         * timer changes) and once the stream reaches PLAYING. While set, playback errors play the
         * alarm tone instead, and fades use the alarm step.
         */
        private boolean alarmMode;
        private Ringtone ringtone;

        PlayerControl(PlaybackService service)
        {
            serviceRef = new WeakReference<>(service);
            audioFocus = new AudioServiceManager(service);
            serviceHolder = new ServiceManager(service);
            connectivityManager = (ConnectivityManager)service.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        private void updatePlaybackState(int state)
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            service.applyPlaybackState(state, position, duration, positionTime, 0, 0, null);
        }

        /**
         * Pausing also drops focus and the noisy receiver and detaches the foreground notification
         * while keeping it shown. The player itself is kept, so onPlay can resume it.
         */
        public void pause()
        {
            alarmMode = false;

            if(player != null)
                player.pause();
            // The alarm fallback tone is stopped too, as releasePlayer does, so the sleep timer
            // that ends it and a pause both silence it.
            if(ringtone != null)
            {
                ringtone.stop();
                ringtone = null;
                // Also cancels the 60-second timer that startAlarmTone started, and reports
                // STOPPED because the tone has no player to report for it.
                cancelTimer();
                updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
            }
            audioFocus.unregisterNoisyReceiver();
            audioFocus.abandonFocus();
            serviceHolder.pause();
        }

        /**
         * Full teardown. ServiceManager.stop also removes the notification and calls stopSelf.
         */
        void shutdown()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            releasePlayer();
            service.mediaRouteManager.stop();
            if(service.mediaSession.isActive())
                service.mediaSession.setActive(false);
            serviceHolder.stop();
            service.serviceNotification.cancel();
        }

        /**
         * After a transient loss, locks are taken again and the player resumes. If a fade step is
         * configured, the volume drops to 0.2 first, and the PLAYING callback's fadeInStep raises
         * it again. After ducking (player not paused), fadeInStep raises the volume from 0.2
         * instead. Example with step 5: 0.25, 0.30 and so on, reaching full volume in about 16
         * ticks, some 8 seconds. Without a step, full volume is restored at once.
         */
        public void onAudioFocusGain()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            if(player != null && paused)
            {
                serviceHolder.acquireWakeLock();
                serviceHolder.acquireWifiLock();
                if((int)service.application.getRemoteNumber("VOLUME_STEP_NORMAL", null) > 0)
                    setVolume(0.2f);
                player.resume();
            }
            else
            {
                fadeInStep();
            }
            paused = false;
        }

        /**
         * A permanent loss is a full pause. paused is cleared afterwards, so a later focus gain
         * does not restart playback by itself.
         */
        public void onAudioFocusLoss()
        {
            pause();
            paused = false;
        }

        /**
         * Only the player pauses. Focus state, the noisy receiver and the foreground notification
         * stay, because focus is expected to come back.
         */
        public void onTransientLoss()
        {
            if(player != null)
            {
                player.pause();
                paused = true;
            }
        }

        public void duck()
        {
            // Lowers the volume to 0.2; a later focus gain runs fadeInStep, which raises it back.
            setVolume(0.2f);
        }

        /**
         * Stores the volume even when there is no player, so fades and the next player start from
         * it.
         */
        private void setVolume(float volume)
        {
            this.volume = volume;
            if(player != null)
                player.setVolume(volume);
        }

        /**
         * Starts a station from scratch. Any old player is released first; the session metadata is
         * written before createPlayer because a cast player is built from that metadata. A missing
         * player or a refused focus request ends in the error path with NOT_SUPPORTED or
         * ACTION_ABORTED. Otherwise it takes locks, reports BUFFERING, activates the session,
         * starts the stream at low volume when a fade is configured, enters the foreground, and
         * saves the station for later autoplay.
         */
        public void play(Station station, City city, int[] stationIds, boolean isAlarm)
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            releasePlayer();
            // Set after releasePlayer, because releasePlayer clears alarmMode.
            alarmMode = isAlarm;
            String url = service.application.getPlayUrl(station);
            // With an empty URL the old player is already released, and nothing plays and no error
            // is reported.
            if(TextUtils.isEmpty(url))
                return;
            if(url.contains("?"))
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    Network activeNetwork = connectivityManager.getActiveNetwork();
                    if(activeNetwork != null)
                    {
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                        if(capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                    }
                }
                else
                {
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    if(activeNetworkInfo != null)
                        activeNetworkInfo.getType();
                }
            }

            // duration is -1 at this point, because releasePlayer has just reset it. The real
            // value arrives later through updatePosition and updateDuration.
            service.applyStationMetadata(station, city, duration, stationIds);

            service.mediaRouteManager.start();
            MediaMetadataCompat mediaMetadata = service.mediaSession.getController().getMetadata();
            player = service.createPlayer(station, mediaMetadata);
            if(player == null)
            {
                log(Log.INFO, "PlayerControl.play: _createPlayer() == null");
                playerListener.onError(PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED, "Media format not supported");
                return;
            }
            paused = false;
            if(!audioFocus.requestFocus())
            {
                log(Log.WARN, "PlayerControl.play: requestAudioFocus() == false");
                playerListener.onError(PlaybackStateCompat.ERROR_CODE_ACTION_ABORTED,
                        "Audio Focus request error");
                return;
            }
            // The noisy receiver is only registered once focus is granted, so unplugging
            // headphones pauses only playback that actually holds focus.
            audioFocus.registerNoisyReceiver();
            serviceHolder.acquireWakeLock();
            serviceHolder.acquireWifiLock();
            updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING);
            if(!service.mediaSession.isActive())
                service.mediaSession.setActive(true);
            log(Log.VERBOSE, "PlayerControl.play: type " + station.streamType + "; " + url);
            player.play(url);
            // With a fade step configured, playback starts at 0.05 and fadeInStep raises it when
            // PLAYING arrives. Without one, only the stored value is set to full and the player
            // keeps its own starting volume.
            if((int)service.application.getRemoteNumber(alarmMode ? "VOLUME_STEP_ALARM" : "VOLUME_STEP_NORMAL", null) > 0)
                setVolume(0.05f);
            else
                volume = MAX_VOLUME;
            serviceHolder.start();

            applyLastStation(service, station, stationIds);
        }

        /**
         * Saves the station id and, when ids are given, the playlist as a string capped at the
         * remote LIST_PREFETCH_SIZE. Example: with a limit of 50 and 80 ids, only the first 50 are
         * stored. A null list keeps the playlist string saved earlier, so skipping within a list
         * does not drop it.
         */
        private void applyLastStation(PlaybackService service, Station station, int[] stationIds)
        {
            int stationId = station._id;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(KEY_LAST_STATION_ID, stationId);
            if(stationIds != null)
            {
                int maxSize = (int)service.application.getRemoteNumber("LIST_PREFETCH_SIZE", null);
                if(stationIds.length > maxSize)
                {
                    editor.putString(KEY_LAST_PLAYLIST_STR, androidx.media2.exoplayer.external.t0.a_2.B(",",
                            Arrays.copyOf(stationIds, maxSize)));
                }
                else
                {
                    editor.putString(KEY_LAST_PLAYLIST_STR, androidx.media2.exoplayer.external.t0.a_2.B(",", stationIds));
                }
            }
            editor.apply();
        }

        /**
         * Three paths. An existing player is resumed in place. Otherwise a cached station is
         * played from scratch. Otherwise, when MEDIA_BUTTON_AUTOPLAY is on, the last saved station
         * and playlist are restored. Example: saved id 12 with "12,7,30" restores the playlist
         * {12, 7, 30} into the callback and then plays 12. A saved id of 0 means nothing was
         * saved, so nothing plays.
         */
        public void resume(Station station, City city)
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            alarmMode = false;
            if(player != null)
            {
                paused = false;
                // Focus is requested again because a paused player may have lost it. If the
                // request is refused, the error path reports ACTION_ABORTED instead of resuming.
                if(audioFocus.requestFocus())
                {
                    audioFocus.registerNoisyReceiver();
                    serviceHolder.acquireWakeLock();
                    serviceHolder.acquireWifiLock();
                    if((int)service.application.getRemoteNumber("VOLUME_STEP_NORMAL", null) > 0)
                        setVolume(0.2f);
                    player.resume();
                }
                else
                {
                    log(Log.WARN, "PlayerControl.resume: requestAudioFocus() == false");
                    playerListener.onError(PlaybackStateCompat.ERROR_CODE_ACTION_ABORTED,
                            "Audio Focus request error");
                }
            }
            else if(station != null)
            {
                play(station, city, null, false);
            }
            else if(service.application.getRemoteBoolean("MEDIA_BUTTON_AUTOPLAY"))
            {
                Pair<Integer, int[]> lastStation = null;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
                int stationId = prefs.getInt(KEY_LAST_STATION_ID, 0);
                if(stationId > 0)
                {
                    String playlistStr = prefs.getString(KEY_LAST_PLAYLIST_STR, null);
                    if(TextUtils.isEmpty(playlistStr))
                    {
                        lastStation = Pair.create(stationId, null);
                    }
                    else
                    {
                        String[] ids = playlistStr.split(",");
                        int[] stationIds = new int[ids.length];
                        for(int i = 0; i < ids.length; i++)
                            stationIds[i] = Integer.parseInt(ids[i]);
                        lastStation = Pair.create(stationId, stationIds);
                    }
                }
                if(lastStation != null)
                {
                    service.sessionCallback.setPlaylistIds(lastStation.second);
                    service.sessionCallback.playStation(lastStation.first, lastStation.second, false);
                    Bundle b = new Bundle();
                    b.putString("content_type", "mediaButtonAutoplay");
                    b.putString("item_id", String.valueOf(lastStation.first));
                    service.application.getAnalytics().logEvent("select_content", b);
                }
            }
        }

        /**
         * Used when the sleep timer ends playback. Rebuilding the state with timer 0 removes the
         * timer end time and the "disable timer" action from the published state, then pause()
         * stops the player. The stored end time stays in preferences, but loadTimerEnd ignores end
         * times in the past.
         */
        private void stopPlayback()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            service.playbackStateBuilder = service.buildPlaybackState(0);
            service.mediaSession.setPlaybackState(service.playbackStateBuilder.build());
            pause();
        }

        /**
         * Leaves no trace of the previous stream: position and duration go back to unknown, a
         * running fade chain is dropped, and the player is stopped and detached from the listener.
         * A ringing alarm tone is stopped along with its timer. Focus, the noisy receiver,
         * background tasks and locks are released, but foreground state is left alone, because
         * play() restarts it right after.
         */
        private void releasePlayer()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            alarmMode = false;
            position = -1;
            duration = -1;
            // A new stream does not inherit a running fade, such as the sleep timer's fade-out.
            fadeStep = 0;
            fadeHandler.removeCallbacks(fadeRunnable);
            if(player != null)
            {
                player.stop();
                player.setListener(null);
                player = null;
                updatePlaybackState(PlaybackStateCompat.STATE_NONE);
            }
            if(ringtone != null)
            {
                ringtone.stop();
                ringtone = null;
                cancelTimer();
                updatePlaybackState(PlaybackStateCompat.STATE_NONE);
            }
            audioFocus.unregisterNoisyReceiver();
            audioFocus.abandonFocus();
            service.backgroundTasks.stop();
            serviceHolder.releaseWifiLock();
            serviceHolder.releaseWakeLock();
        }

        public void seek(long msec)
        {
            alarmMode = false;
            if(player != null)
                player.seekTo(msec);
        }

        /**
         * Starts a fade-in only while below full volume and no fade is running (fadeStep == 0): a
         * running fade-in goes on by itself, and a sleep-timer fade-out is not undone. The config
         * value is in hundredths per 500 ms tick. For example, 5 gives +0.05, so 0.05 reaches 1.0
         * in 19 ticks, about 9.5 seconds.
         */
        private void fadeInStep()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            if(volume + 0.01f < MAX_VOLUME && fadeStep == 0)
            {
                int volumeStep = (int)service.application.getRemoteNumber(alarmMode ?
                        "VOLUME_STEP_ALARM" : "VOLUME_STEP_NORMAL", null);
                if(volumeStep > 0)
                {
                    // Re-applies the stored volume, so a player that has not been set yet starts
                    // the fade from the stored value rather than from its own default.
                    setVolume(volume);
                    if(fadeStep == 0)
                        fadeHandler.postDelayed(fadeRunnable, 500);
                    fadeStep = volumeStep / 100f;
                }
                else
                {
                    setVolume(MAX_VOLUME);
                }
            }
        }

        private final Handler fadeHandler = new Handler();
        /**
         * Each tick, 500 ms apart, adds fadeStep to the volume. Going above full volume clamps it
         * and ends the fade; going below zero stops playback through stopPlayback. Otherwise the
         * runnable posts itself again. Example with a timer step of 10: 1.0, 0.9, 0.8 and so on,
         * stopping about 5 seconds after the timer fired. A missing player ends the fade.
         */
        private final Runnable fadeRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(fadeStep == 0)
                    return;
                if(player == null)
                {
                    fadeStep = 0;
                    return;
                }
                float newVolume = volume + fadeStep;
                if(newVolume > MAX_VOLUME)
                {
                    setVolume(MAX_VOLUME);
                    fadeStep = 0;
                }
                else if(newVolume < 0)
                {
                    stopPlayback();
                    fadeStep = 0;
                }
                else
                {
                    setVolume(newVolume);
                    fadeHandler.postDelayed(fadeRunnable, 500);
                }
            }
        };

        public void ensureForeground()
        {
            serviceHolder.start();
        }

        public void refreshForeground()
        {
            serviceHolder.updateForegroundState();
        }

        /**
         * Uses its own Handler, separate from fadeHandler, so cancelling or restarting the timer
         * removes only the pending expiry and never a fade that is already running.
         */
        private final Handler timerHandler = new Handler();
        private final Runnable timerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                log(Log.VERBOSE, "Timer: stop");
                startFadeOut();
            }
        };

        /**
         * This is the sleep-timer expiry. If the volume is already silent, a fade-out is already
         * under way (fadeStep < 0), or the alarm tone rings, playback stops at once. Otherwise a
         * fade-out of "VOLUME_STEP_TIMER" hundredths per tick begins. Without a configured step,
         * playback stops immediately.
         */
        private void startFadeOut()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            if(volume <= 0 || fadeStep < 0 || ringtone != null)
            {
                stopPlayback();
                return;
            }
            int volumeStep = (int)service.application.getRemoteNumber("VOLUME_STEP_TIMER", null);
            if(volumeStep > 0)
            {
                // A new chain is only posted when none is pending. If a fade-in is still running,
                // changing the sign of fadeStep turns that same chain into a fade-out.
                if(fadeStep == 0)
                    fadeHandler.postDelayed(fadeRunnable, 500);
                fadeStep = -volumeStep / 100f;
            }
            else
            {
                stopPlayback();
            }
        }

        /**
         * Removes the pending expiry, republishes the state without timer extras or the "disable"
         * action, and deletes the stored end time. A fade-out that has already started is not
         * stopped.
         */
        public void cancelTimer()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            alarmMode = false;
            timerHandler.removeCallbacks(timerRunnable);
            updatePlaybackTimer(service, 0);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(KEY_TIMER_END_TIME);
            editor.apply();
        }

        /**
         * Example: 5400 seconds posts the expiry 5,400,000 ms from now and stores now + 5,400,000
         * as the wall-clock end time, both in the published state and in preferences. An earlier
         * timer is removed first, so only the latest one fires.
         */
        public void startTimer(int seconds)
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            alarmMode = false;
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler.postDelayed(timerRunnable, seconds * 1000L);
            long timerEndTime = System.currentTimeMillis() + seconds * 1000L;
            updatePlaybackTimer(service, timerEndTime);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(KEY_TIMER_END_TIME, timerEndTime);
            editor.apply();
        }

        /**
         * Unlike cancelTimer, the stored end time is kept, so the timer can be restored by
         * loadTimerEnd after the service is recreated.
         */
        public void cancelTimerCallbacks()
        {
            timerHandler.removeCallbacks(timerRunnable);
        }

        /**
         * Restores a saved timer. Example: an end time 10 minutes ahead posts the expiry 600,000
         * ms from now and returns that end time. An end time in the past, or no end time, returns
         * 0 and leaves the stale key in preferences.
         */
        public long loadTimerEnd()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return 0;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
            long timerEndTime = prefs.getLong(KEY_TIMER_END_TIME, 0);
            long now = System.currentTimeMillis();
            if(timerEndTime > now)
            {
                timerHandler.postDelayed(timerRunnable, timerEndTime - now);
                return timerEndTime;
            }
            return 0;
        }

        private void retryLoad(int retryCount)
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            // Republishes BUFFERING at the last known position with the retry count, which
            // getStateText turns into "retry N".
            service.applyPlaybackState(PlaybackStateCompat.STATE_BUFFERING, position, duration,
                    positionTime, retryCount, 0, null);
        }

        private void reportError(int errorCode, CharSequence errorMessage)
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            service.applyPlaybackState(PlaybackStateCompat.STATE_ERROR, position, duration,
                    positionTime, 0, errorCode, errorMessage);
        }

        /**
         * Any duration of zero or below is treated as a live stream: both position and duration
         * become -1, which also keeps SEEK_TO out of the actions. The metadata is only republished
         * when the duration actually changes, and positionTime is taken on every call.
         */
        private void updatePosition(long seek, long duration)
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            positionTime = SystemClock.elapsedRealtime();
            if(duration <= 0)
            {
                seek = -1;
                duration = -1;
            }
            if(this.duration != duration)
                service.updateDuration(duration);
            this.position = seek;
            this.duration = duration;
        }

        /**
         * Plays the default system alarm sound when an alarm stream fails. A 60-second sleep timer
         * bounds it: on expiry startFadeOut sees a ringtone and calls stopPlayback, whose pause()
         * stops the tone. STATE_PLAYING is reported so the notification offers stop and close. If
         * there is no default alarm tone, or no Ringtone can be created for it, nothing plays.
         */
        void startAlarmTone()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            log(Log.VERBOSE, "_startAlarmTone()");

            Uri alarmTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if(alarmTone == null)
                return;
            ringtone = RingtoneManager.getRingtone(service.getApplicationContext(), alarmTone);
            if(ringtone == null)
                return;
            log(Log.DEBUG, "_startAlarmTone(): play");
            try
            {
                ringtone.play();
                startTimer(60);
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                service.serviceNotification.update();
            }
            catch(SecurityException e)
            {
                Log.w("PlaybackService", e);
                log(Log.WARN, e.getMessage());
            }
        }

        private void log(int priority, String message)
        {
            PlaybackService service = serviceRef.get();
            if(service != null)
                service.log(priority, message);
        }
    }

    /**
     * Manages the service's lifetime and its two locks. foregroundState has three values: null
     * means not in the foreground and no notification, TRUE means foreground, FALSE means detached
     * with the notification still shown. started records whether the service has been started with
     * an intent since the last stop.
     */
    private static class ServiceManager
    {
        private final WeakReference<PlaybackService> serviceRef;
        private final WifiManager.WifiLock wifiLock;
        private final PowerManager.WakeLock wakeLock;
        private boolean started;
        private Boolean foregroundState;

        public ServiceManager(PlaybackService service)
        {
            serviceRef = new WeakReference<>(service);

            WifiManager wm = (WifiManager)service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wm != null)
            {
                // On Android 10 and later, WIFI_MODE_FULL is deprecated, so the high-performance
                // mode is requested there instead.
                wifiLock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                        wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, PlaybackService.class.getName()) :
                        wm.createWifiLock(WifiManager.WIFI_MODE_FULL, PlaybackService.class.getName());

                // Without reference counting, one release undoes any number of acquires. play,
                // resume and focus gain may acquire again without a matching release.
                wifiLock.setReferenceCounted(false);
            }
            else
            {
                wifiLock = null;
            }

            PowerManager pm = (PowerManager)service.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if(pm != null)
            {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        PlaybackService.class.getName() + ":" + PlaybackService.class.getSimpleName());
                wakeLock.setReferenceCounted(false);
            }
            else
            {
                wakeLock = null;
            }
        }

        /**
         * The wake lock is taken without a timeout and stays held until releaseWakeLock is called
         * from a pause, stop, finish, error or release path.
         */
        @SuppressLint("WakelockTimeout")
        public void acquireWakeLock()
        {
            if(wakeLock != null)
            {
                log(Log.VERBOSE, "wakeAcquire: acquire()");
                wakeLock.acquire();
            }
        }

        public void releaseWakeLock()
        {
            if(wakeLock != null)
            {
                log(Log.VERBOSE, "wakeRelease: release()");
                wakeLock.release();
            }
        }

        public void acquireWifiLock()
        {
            if(wifiLock != null)
            {
                log(Log.VERBOSE, "wifiAcquire: acquire()");
                wifiLock.acquire();
            }
        }

        public void releaseWifiLock()
        {
            if(wifiLock != null)
            {
                log(Log.VERBOSE, "wifiRelease: release()");
                wifiLock.release();
            }
        }

        /**
         * Removes the notification and asks the service to stop. started is cleared so the next
         * start() issues a start command again.
         */
        public void stop()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            log(Log.VERBOSE, "ServiceManager._stopForeground");
            foregroundState = null;
            service.stopForeground(true);
            log(Log.VERBOSE, "ServiceManager.stop");
            started = false;
            service.stopSelf();
        }

        /**
         * Leaves the foreground but keeps the notification, so the user can still resume or swipe
         * it away. The state only becomes FALSE if it was set before; a null stays null.
         */
        public void pause()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            log(Log.VERBOSE, "ServiceManager.pause");
            if(foregroundState != null)
                foregroundState = Boolean.FALSE;
            service.stopForeground(false);
        }

        /**
         * The first call starts the service explicitly so it keeps running without bound clients.
         * On Android 8 and later, startForegroundService requires a call to startForeground
         * shortly afterwards, and updateForeground makes that call right away.
         */
        public void start()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            if(!started)
            {
                started = true;
                log(Log.VERBOSE, "ServiceManager.start: startForegroundService");
                Intent intent = new Intent(service, PlaybackService.class);
                intent.setAction(ACTION_START_SERVICE);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    service.startForegroundService(intent);
                else
                    service.startService(intent);
            }

            updateForeground(service);
        }

        /**
         * Enters the foreground to answer a startForegroundService made by a media button, then
         * goes back to the previous state. Example: a paused service with state FALSE gets a
         * button intent; startForeground satisfies the system, and pause() then detaches again.
         * From null it stops the foreground and removes the notification.
         */
        public void updateForegroundState()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            Boolean hasForeground = foregroundState;

            updateForeground(service);
            if(hasForeground == null)
            {
                log(Log.VERBOSE, "ServiceManager._stopForeground");
                foregroundState = null;
                service.stopForeground(true);
            }
            else if(!hasForeground)
            {
                pause();
            }
        }

        private void updateForeground(PlaybackService service)
        {
            // If the service is not yet in the foreground, it enters it with the built
            // notification, or an empty one on the same channel if building failed. A
            // NullPointerException from startForeground leaves the state unchanged. If already in
            // the foreground, only the notification is reposted.
            if(foregroundState == null || !foregroundState)
            {
                log(Log.VERBOSE, "ServiceManager._startForeground");
                Notification notification = service.serviceNotification.buildNotification();
                if(notification == null)
                {
                    notification = new NotificationCompat.Builder(service, ServiceNotification.CHANNEL_ID).build();
                }
                try
                {
                    service.startForeground(ServiceNotification.NOTIFICATION_ID, notification);
                    foregroundState = Boolean.TRUE;
                }
                catch(NullPointerException e)
                {
                    log(Log.WARN, e.getMessage());
                }
            }
            else
            {
                service.serviceNotification.update();
            }
        }

        private void log(int priority, String message)
        {
            PlaybackService service = serviceRef.get();
            if(service != null)
                service.log(priority, message);
        }
    }

    /**
     * Handles audio focus and the "becoming noisy" broadcast, and passes focus changes to
     * PlayerControl. focusState caches the latest request result or focus change, so repeated
     * requests while focus is held skip the system call.
     */
    private static class AudioServiceManager implements AudioManager.OnAudioFocusChangeListener
    {
        private final WeakReference<PlaybackService> serviceRef;
        private final AudioManager audioManager;
        private final AudioFocusRequest focusRequest;
        private int focusState = AudioManager.AUDIOFOCUS_NONE;
        private final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        private boolean noisyRegistered;
        /**
         * Called when audio is about to switch to the speaker, for example when headphones are
         * unplugged, and pauses playback.
         */
        private final BroadcastReceiver noisyReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                PlaybackService service = serviceRef.get();
                if(service == null)
                    return;
                log(Log.VERBOSE, "_noisyAudioReceiver");
                if(service.playerControl != null)
                    service.playerControl.pause();
            }
        };

        public AudioServiceManager(PlaybackService service)
        {
            serviceRef = new WeakReference<>(service);

            audioManager = (AudioManager)service.getApplicationContext().getSystemService(
                    Context.AUDIO_SERVICE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                focusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes)
                        .setOnAudioFocusChangeListener(this)
                        .build();
            }
            else
                focusRequest = null;
        }

        /**
         * In AudioManager, AUDIOFOCUS_GAIN and AUDIOFOCUS_REQUEST_GRANTED share the value 1, so a
         * granted request is stored and compared as held focus. After a transient loss the cached
         * value is that loss code, so the next call asks the system again.
         */
        public boolean requestFocus()
        {
            if(focusState == AudioManager.AUDIOFOCUS_GAIN)
                return true;
            log(Log.VERBOSE, "AudioServiceManager.requestAudioFocus");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                focusState = audioManager.requestAudioFocus(focusRequest);
            else
                focusState = audioManager.requestAudioFocus(this,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            return focusState == AudioManager.AUDIOFOCUS_GAIN;
        }

        /**
         * The cached state is reset even if focus was never held, so the next requestFocus always
         * asks the system.
         */
        public void abandonFocus()
        {
            log(Log.VERBOSE, "AudioServiceManager.abandonAudioFocus");
            focusState = AudioManager.AUDIOFOCUS_NONE;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                audioManager.abandonAudioFocusRequest(focusRequest);
            else
                audioManager.abandonAudioFocus(this);
        }

        /**
         * The flag stops a second registration, and it lets unregisterNoisyReceiver skip
         * unregistering a receiver that was never registered, which Context.unregisterReceiver
         * rejects with IllegalArgumentException.
         */
        public void registerNoisyReceiver()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            if(!noisyRegistered)
            {
                noisyRegistered = true;
                log(Log.VERBOSE, "AudioServiceManager.registerNoisyReceiver");
                service.getApplicationContext().registerReceiver(noisyReceiver, noisyFilter);
            }
        }

        public void unregisterNoisyReceiver()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            if(noisyRegistered)
            {
                noisyRegistered = false;
                log(Log.VERBOSE, "AudioServiceManager.unregisterNoisyReceiver");
                service.getApplicationContext().unregisterReceiver(noisyReceiver);
            }
        }

        @Override
        public void onAudioFocusChange(int focusChange)
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            // Storing the change code makes requestFocus ask again after any loss, since it only
            // skips the system call while the cached value is AUDIOFOCUS_GAIN.
            focusState = focusChange;
            switch(focusChange)
            {
                case AudioManager.AUDIOFOCUS_GAIN:
                    log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_GAIN");
                    service.playerControl.onAudioFocusGain();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    service.playerControl.duck();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                    service.playerControl.onTransientLoss();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_LOSS");
                    service.playerControl.onAudioFocusLoss();
                    break;
                default:
                    log(Log.INFO, "Unsupported AudioManager.AUDIOFOCUS_* " + focusChange);
            }
        }

        private void log(int priority, String message)
        {
            PlaybackService service = serviceRef.get();
            if(service != null)
                service.log(priority, message);
        }
    }

    /**
     * Watches for remote-playback routes. createPlayer asks it for an active cast route, and when
     * a route is selected while playback was running, it restarts the station so the new route
     * plays it. Route discovery runs only between start() and stop(), and not at all while remote
     * config CAST_DISABLED is set.
     */
    private static class MediaRouteManager extends MediaRouter.Callback
    {
        private static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";

        private final WeakReference<PlaybackService> serviceRef;
        private final MediaRouter routeManager;
        private final MediaRouteSelector routeSelector;
        private boolean started;
        private MediaRouter.RouteInfo selectedRoute;
        private boolean remotePlayback;

        public MediaRouteManager(PlaybackService service, MediaSessionCompat mediaSession)
        {
            serviceRef = new WeakReference<>(service);

            MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
            builder.addControlCategory(CATEGORY_REMOTE_PLAYBACK);
            routeSelector = builder.build();

            routeManager = MediaRouter.getInstance(service);
            routeManager.setMediaSessionCompat(mediaSession);
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route)
        {
            log(Log.VERBOSE, "MRM.onRouteAdded: " + route.getName());
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route)
        {
            log(Log.VERBOSE, "MRM.onRouteRemoved: " + route.getName());
        }

        /**
         * remotePlayback is set by the preceding unselect callback, from whether the state allowed
         * pausing. If it was playing, restartPlayback rebuilds the player for the newly selected
         * route.
         */
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route)
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            log(Log.VERBOSE, "MRM.onRouteSelected: " + route.getName());
            selectedRoute = route;
            if(remotePlayback)
                service.sessionCallback.restartPlayback();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route)
        {
            log(Log.VERBOSE, "MRM.onRouteUnselected: " + route.getName());
        }

        /**
         * Calls the two-argument variant for its log line, then records whether playback was
         * running as the old route went away, for onRouteSelected to use.
         */
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason)
        {
            onRouteUnselected(router, route);
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            log(Log.VERBOSE, "MRM.onRouteUnselected: " + route.getName() + "; reason " + reason);
            PlaybackStateCompat state = service.mediaSession.getController().getPlaybackState();
            remotePlayback = ((state != null ? state.getActions() : 0)
                    & PlaybackStateCompat.ACTION_PAUSE) != 0;
        }

        @Override
        public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider)
        {
            log(Log.VERBOSE, "MRM.onProviderAdded: " + provider.getPackageName() + "; " + provider.getRoutes().size());
        }

        @Override
        public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider)
        {
            log(Log.VERBOSE, "MRM.onProviderRemoved: " + provider.getPackageName() + "; " + provider.getRoutes().size());
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route)
        {
            log(Log.VERBOSE, "MRM.onRoutePresentationDisplayChanged: " + route.getName());
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route)
        {
        }

        @Override
        public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route)
        {
        }

        @Override
        public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider)
        {
        }

        /**
         * Returns the selected route only if it is enabled, supports REMOTE_PLAYBACK and casting
         * is not turned off remotely. Otherwise it returns null and createPlayer builds a local
         * ExoPlayer. Before start() has run, selectedRoute is null.
         */
        public MediaRouter.RouteInfo getActiveCastRoute()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return null;

            if(selectedRoute == null ||
                    !selectedRoute.isEnabled() ||
                    !selectedRoute.supportsControlCategory(CATEGORY_REMOTE_PLAYBACK) ||
                    service.application.getRemoteBoolean("CAST_DISABLED"))
                return null;
            return selectedRoute;
        }

        /**
         * Registers once, with unfiltered events, and takes a snapshot of the currently selected
         * route. When CAST_DISABLED is set it never registers, so selectedRoute stays null.
         */
        public void start()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            if(service.application.getRemoteBoolean("CAST_DISABLED"))
                return;

            if(!started)
            {
                started = true;
                routeManager.addCallback(routeSelector, this, MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS);
                selectedRoute = routeManager.getSelectedRoute();
                log(Log.VERBOSE, "MRM.start(): " + selectedRoute.getName());
            }
        }

        public void stop()
        {
            if(!started)
                return;

            started = false;
            log(Log.VERBOSE, "MRM.stop()");
            routeManager.removeCallback(this);
        }

        private void log(int priority, String message)
        {
            PlaybackService service = serviceRef.get();
            if(service != null)
                service.log(priority, message);
        }
    }

    /**
     * Builds the media notification only from the session controller's state and metadata, not
     * from PlayerControl's fields. Callers therefore publish state first and then call update().
     * On Android 8 and later, a low-importance channel is created once in the constructor.
     */
    private static class ServiceNotification
    {
        private static final int NOTIFICATION_ID = 12;
        private static final String CHANNEL_ID = "com.renvezo.radiobox.player.PlayerService.CHANNEL_ID";

        private final WeakReference<PlaybackService> serviceRef;
        private final NotificationManagerCompat notificationManager;

        private final NotificationCompat.Action previousAction;
        private final NotificationCompat.Action pauseAction;
        private final NotificationCompat.Action stopAction;
        private final NotificationCompat.Action playAction;
        private final NotificationCompat.Action nextAction;
        private final NotificationCompat.Action closeAction;
        private final PendingIntent deleteIntent;

        public ServiceNotification(PlaybackService service)
        {
            serviceRef = new WeakReference<>(service);
            notificationManager = NotificationManagerCompat.from(service);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "Playback", NotificationManager.IMPORTANCE_LOW);

                NotificationManager manager = (NotificationManager)service.getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if(manager != null)
                    manager.createNotificationChannel(channel);
            }

            // The delete intent sends a STOP media button. Swiping the notification away, the
            // close action and the cancel button all reach onStop and the full shutdown. Pause and
            // stop share one PAUSE intent; only the icon and label differ.
            deleteIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                    PlaybackStateCompat.ACTION_STOP);
            PendingIntent pauseIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                    PlaybackStateCompat.ACTION_PAUSE);
            closeAction = new NotificationCompat.Action(R.drawable.ic_close_notifocation, service.getString(R.string.closePlay),
                    deleteIntent);
            stopAction = new NotificationCompat.Action(R.drawable.ic_stop_notifocation, service.getString(R.string.stopPlay),
                    pauseIntent);
            pauseAction = new NotificationCompat.Action(android.R.drawable.ic_media_pause, service.getString(R.string.pausePlay),
                    pauseIntent);
            playAction = new NotificationCompat.Action(android.R.drawable.ic_media_play, service.getString(R.string.startPlay),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                            PlaybackStateCompat.ACTION_PLAY));
            previousAction = new NotificationCompat.Action(android.R.drawable.ic_media_previous,
                    service.getString(R.string.previousPlay),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
            nextAction = new NotificationCompat.Action(android.R.drawable.ic_media_next, service.getString(R.string.nextPlay),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        }

        /**
         * A missing notification is skipped, and a RuntimeException from notify is logged instead
         * of passed on.
         */
        public void update()
        {
            log(Log.VERBOSE, "NotificationManager.update");
            Notification notification = buildNotification();
            if(notification != null)
            {
                try
                {
                    notificationManager.notify(null, NOTIFICATION_ID, notification);
                }
                catch(RuntimeException e)
                {
                    Log.w("PlaybackService", e);
                    log(Log.WARN, e.getMessage());
                }
            }
        }

        public void cancel()
        {
            log(Log.VERBOSE, "NotificationManager.cancel");
            notificationManager.cancel(NOTIFICATION_ID);
        }

        /**
         * Builds the notification from the published session state. "Playing" means ACTION_PAUSE
         * is allowed; it makes the notification ongoing and uncleared, and hides the cancel
         * button. The compact view lists the main button and, when present, next and close.
         * Example: with previous, playing, next and stop allowed, the actions are [previous, pause
         * or stop, next, close] and the compact view is {1, 2, 3}; without previous it is {0, 1,
         * 2}. Returns null when the service is gone or building fails.
         */
        public Notification buildNotification()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return null;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setTicker(service.getString(R.string.appTitle));
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setColor(ContextCompat.getColor(service, R.color.mainBlue));
            builder.setColorized(true);
            builder.setDeleteIntent(deleteIntent);

            MediaControllerCompat mediaControllerCompat = service.mediaSession.getController();
            MediaMetadataCompat mediaMetadata = mediaControllerCompat.getMetadata();
            PlaybackStateCompat playbackState = mediaControllerCompat.getPlaybackState();
            long actions = playbackState != null ? playbackState.getActions() : 0;

            boolean isPlaying = (actions & PlaybackStateCompat.ACTION_PAUSE) != 0;
            builder.setOngoing(isPlaying);

            builder.setContentIntent(mediaControllerCompat.getSessionActivity());

            if(mediaMetadata != null)
            {
                MediaDescriptionCompat description = mediaMetadata.getDescription();
                builder.setContentTitle(description.getTitle());
                // The subtitle, which applyStationMetadata fills with the station name, is the
                // description for getStateText. The status text only shows while loading or on
                // error.
                CharSequence text = PlaybackService.getStateText(service, playbackState, description.getSubtitle());
                if(!TextUtils.isEmpty(text))
                    builder.setContentText(text);
                text = description.getDescription();
                if(!TextUtils.isEmpty(text) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    builder.setSubText(text);
                Bitmap bitmap = description.getIconBitmap();
                if(bitmap != null)
                    builder.setLargeIcon(bitmap);
            }

            ArrayList<Integer> compactViews = new ArrayList<>(3);
            int actionIndex = 0;
            // the "previous" action is not shown in the compact view
            if((actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0)
            {
                builder.addAction(previousAction);
                actionIndex = 1;
            }
            if(isPlaying)
            {
                // Seekable streams get a pause button; live streams get a stop icon. Both send the
                // same PAUSE intent.
                if((actions & PlaybackStateCompat.ACTION_SEEK_TO) != 0)
                    builder.addAction(pauseAction);
                else
                    builder.addAction(stopAction);
            }
            else if((actions & (PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE)) != 0)
            {
                builder.addAction(playAction);
            }
            else
            {
                // When nothing can be played, the main button opens the session activity, so the
                // user can pick a station.
                builder.addAction(new NotificationCompat.Action(R.drawable.ic_popup_notifocation,
                        service.getString(R.string.browse), mediaControllerCompat.getSessionActivity()));
            }
            compactViews.add(actionIndex++);
            if((actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0)
            {
                builder.addAction(nextAction);
                compactViews.add(actionIndex++);
            }
            if((actions & PlaybackStateCompat.ACTION_STOP) != 0)
            {
                builder.addAction(closeAction);
                compactViews.add(actionIndex);
            }

            androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
            style.setMediaSession(service.getSessionToken());
            style.setShowActionsInCompactView(androidx.media2.exoplayer.external.t0.a_2.E(compactViews));
            // The media style's cancel button sends the same STOP intent as swiping the
            // notification away.
            if(!isPlaying)
            {
                style.setShowCancelButton(true);
                style.setCancelButtonIntent(deleteIntent);
            }
            builder.setStyle(style);

            if((actions & PlaybackStateCompat.ACTION_PAUSE) != 0 &&
                    (actions & PlaybackStateCompat.ACTION_SEEK_TO) != 0 &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                long position = playbackState.getPosition();
                long updateTime = playbackState.getLastPositionUpdateTime();
                builder.setUsesChronometer(true);
                // The chronometer counts from the wall-clock time at which position 0 would have
                // played. Example: position 30,000 ms last updated 2,000 ms ago gives when = now -
                // 2,000 - 30,000, so the chronometer shows 0:32.
                builder.setWhen(System.currentTimeMillis() - (SystemClock.elapsedRealtime() - updateTime) - position);
                builder.setShowWhen(true);
            }
            else
            {
                builder.setWhen(0);
                builder.setShowWhen(false);
            }

            Notification notification;
            try
            {
                // A NullPointerException while building yields null. update() then skips the post,
                // and updateForeground falls back to an empty notification.
                notification = builder.build();
            }
            catch(NullPointerException e)
            {
                Log.w("PlaybackService", e);
                log(Log.WARN, e.getMessage());
                return null;
            }

            if(isPlaying)
                notification.flags |= Notification.FLAG_NO_CLEAR;

            return notification;
        }

        private void log(int priority, String message)
        {
            PlaybackService service = serviceRef.get();
            if(service != null)
                service.log(priority, message);
        }
    }

    /**
     * While playback runs, it pings the station every 5 minutes and polls its track information.
     * start() and stop() switch both on and off, and started keeps repeated start() calls from
     * doubling the ping chain or the polling.
     */
    private static class BackgroundTaskManager
    {
        private static final long POLLING_TASK_RESTART_TIMEOUT = 20000;
        private static final long PING_COOLDOWN = 300000;
        private final WeakReference<PlaybackService> serviceRef;
        private boolean started;
        private final Handler handler = new Handler();
        /**
         * Only runs on while the state allows pausing and there is a current station with a ping
         * URL. Each run queues a ping job and reschedules itself in 300,000 ms. If any condition
         * fails, the chain ends until the next start().
         */
        private final Runnable pingRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                PlaybackService service = serviceRef.get();
                if(service == null)
                    return;
                PlaybackStateCompat state = service.mediaSession.getController().getPlaybackState();
                if(state == null ||
                        (state.getActions() & PlaybackStateCompat.ACTION_PAUSE) == 0)
                    return;
                int stationId = service.getCurrentStationId();
                if(stationId <= 0)
                    return;
                String pingUrl = service.getStreamUrl();
                if(TextUtils.isEmpty(pingUrl))
                    return;
                log(Log.VERBOSE, "BackgroundTaskManager.ping()");
                Intent intent = new Intent("com.renvezo.radiobox.Worker.ACTION_PING");
                intent.putExtra("com.renvezo.radiobox.Worker.KEY_STATION_ID", stationId);
                intent.putExtra("com.renvezo.radiobox.Worker.KEY_PING_URL", pingUrl);
                JobService.enqueue(service, intent);
                handler.postDelayed(this, PING_COOLDOWN);
            }
        };
        private PollingTask pollingTask;
        private final Handler restartHandler = new Handler();
        /**
         * Restarts polling only if the last polling task has finished. A task that was replaced or
         * is still running is left alone.
         */
        private final Runnable restartRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                PlaybackService service = serviceRef.get();
                if(service == null)
                    return;
                if(pollingTask != null &&
                        pollingTask.getStatus() == AsyncTask.Status.FINISHED)
                {
                    log(Log.VERBOSE, "restartPolling()");
                    startPolling();
                }
            }
        };

        public BackgroundTaskManager(PlaybackService service)
        {
            serviceRef = new WeakReference<>(service);
        }

        public void start()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            if(started)
                return;
            started = true;
            log(Log.VERBOSE, "BackgroundTaskManager.start()");

            // The first ping is sent right away rather than after the cooldown, and any previous
            // polling task and pending restart are cleared before a new task starts with marker 0.
            pingRunnable.run();
            restartHandler.removeCallbacks(restartRunnable);
            if(pollingTask != null)
                pollingTask.cancel(true);
            String trackUrl = service.getTrackInfoUrl();
            if(!TextUtils.isEmpty(trackUrl))
            {
                pollingTask = new PollingTask(service, 0);
                pollingTask.executeTask(new String[]{trackUrl});
            }
        }

        public void stop()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;

            log(Log.VERBOSE, "BackgroundTaskManager.stop()");
            handler.removeCallbacks(pingRunnable);
            restartHandler.removeCallbacks(restartRunnable);
            if(pollingTask != null)
            {
                pollingTask.cancel(true);
                pollingTask = null;
            }
            started = false;
        }

        /**
         * Continues polling with a copy that carries the last "updated" marker and the failure
         * count. Once stop() has cleared pollingTask, this does nothing, so a late result cannot
         * restart polling.
         */
        public void startPolling()
        {
            PlaybackService service = serviceRef.get();
            if(service == null)
                return;
            if(pollingTask == null)
                return;
            String trackUrl = service.getTrackInfoUrl();
            if(!TextUtils.isEmpty(trackUrl))
            {
                pollingTask = new PollingTask(pollingTask);
                pollingTask.executeTask(new String[]{trackUrl});
            }
        }

        public void scheduleRestart()
        {
            restartHandler.postDelayed(restartRunnable, POLLING_TASK_RESTART_TIMEOUT);
        }

        private void log(int priority, String message)
        {
            PlaybackService service = serviceRef.get();
            if(service != null)
                service.log(priority, message);
        }

        /**
         * Fetches track information as JSON and parses it into a Bundle. The previous "updated"
         * marker is sent as the l query parameter. Only 200 and 202 responses are parsed; other
         * codes, including redirects, which are not followed, give an empty Bundle. IO and
         * number-format errors give null. onPostExecute counts both as failures.
         */
        private static class PollingTask extends BaseTask
        {
            private final WeakReference<PlaybackService> serviceRef;
            private long lastUpdated;
            private int failureCount;

            public PollingTask(PlaybackService service, long lastUpdated)
            {
                serviceRef = new WeakReference<>(service);
                this.lastUpdated = lastUpdated;
            }

            public PollingTask(PollingTask pollingTask)
            {
                serviceRef = new WeakReference<>(pollingTask.serviceRef.get());
                lastUpdated = pollingTask.lastUpdated;
                failureCount = pollingTask.failureCount;
            }

            @Override
            protected Object doInBackground(Object[] params)
            {
                String url = ((String[])params)[0];
                HttpURLConnection urlConnection = null;
                try
                {
                    // Example: with marker 0 the request goes to the track URL followed by "?l=0".
                    URL trackInfoUrl = new URL(url + "?l=" + lastUpdated);
                    log(Log.VERBOSE, "PollingTask.doInBackground: " + trackInfoUrl.toString());
                    urlConnection = (HttpURLConnection)trackInfoUrl.openConnection();
                    urlConnection.setConnectTimeout(10000);
                    // The five-minute read timeout allows a response to take a long time before
                    // the connection is dropped.
                    urlConnection.setReadTimeout(300000);
                    urlConnection.setInstanceFollowRedirects(false);
                    urlConnection.setUseCaches(false);
                    int responseCode = urlConnection.getResponseCode();
                    InputStream is;
                    switch(responseCode)
                    {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_ACCEPTED:
                            is = new BufferedInputStream(urlConnection.getInputStream());
                            break;
                        default:
                            log(Log.WARN, responseCode + " " + urlConnection.getResponseMessage());
                            return Bundle.EMPTY;
                    }
                    JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                    try
                    {
                        BundleParser parser = new BundleParser();
                        return parser.parse(reader);
                    }
                    finally
                    {
                        reader.close();
                    }
                }
                catch(IOException e)
                {
                    log(Log.VERBOSE, "PollingTask.doInBackground: IOException: " + e.getMessage());
                    Log.w("PlaybackService", e);
                }
                catch(NumberFormatException e)
                {
                    log(Log.WARN, "PollingTask.doInBackground: NumberFormatException: " + e.getMessage());
                    Log.w("PlaybackService", e);
                }
                finally
                {
                    if(urlConnection != null)
                        urlConnection.disconnect();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result)
            {
                Bundle data = (Bundle)result;
                super.onPostExecute(data);
                PlaybackService service = serviceRef.get();
                if(service == null)
                    return;
                // Failures are retried 20 seconds apart. failureCount++ < 5 passes for counts 0 to
                // 4, so five retries are scheduled. The sixth failure resets the title to the
                // station default and polling ends until the next start().
                if(data == null || data.isEmpty())
                {
                    if(failureCount++ < 5)
                    {
                        service.backgroundTasks.scheduleRestart();
                    }
                    else
                    {
                        service.updateMetadataTrack(null);
                        service.serviceNotification.update();
                    }
                    return;
                }
                // A success resets the failure count and shows the title, or the station default
                // when no title is given. A positive "updated" marker starts the next poll at once
                // with that marker; a missing or zero marker ends polling.
                failureCount = 0;
                String track = data.getString("title");
                service.updateMetadataTrack(track);
                service.serviceNotification.update();
                lastUpdated = data.getLong("updated");
                if(lastUpdated > 0)
                    service.backgroundTasks.startPolling();
            }

            private void log(int priority, String message)
            {
                PlaybackService service = serviceRef.get();
                if(service != null)
                    service.log(priority, message);
            }
        }
    }

    /**
     * Saves a starred flag off the main thread. With the Station object it uses saveStarred;
     * otherwise it updates the station row by id through the content resolver. The result then
     * updates the cached station and, if this station is still current, the heart rating in the
     * session metadata.
     */
    private static class StarTask extends AsyncTask
    {
        private final WeakReference<PlaybackService> serviceRef;
        private final int stationId;
        private final Station station;

        StarTask(PlaybackService service, int stationId, Station station)
        {
            this.serviceRef = new WeakReference<>(service);
            this.stationId = stationId;
            this.station = station;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            PlaybackService service = serviceRef.get();
            if(service != null)
            {
                Boolean starred = ((Boolean[])params)[0];
                if(station != null)
                {
                    station.saveStarred(starred, service);
                }
                else
                {
                    ContentValues values = new ContentValues(1);
                    values.put("starred", starred.booleanValue());
                    service.getContentResolver().update(ContentHelper.buildItemUri("station", stationId),
                            values, null, null);
                }
                return starred;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean starred = (Boolean)result;
            super.onPostExecute(starred);
            PlaybackService service = serviceRef.get();
            if(service == null || starred == null)
                return;
            service.sessionCallback.updateStarred(stationId, starred);
            if(service.getCurrentStationId() == stationId)
                service.updateUserRating(starred);
        }
    }

    /**
     * Builds the player for a station and attaches the shared listener. Stream types 3 and 4 get
     * no player, so play() reports NOT_SUPPORTED. With an active cast route, a CastPlayer is used
     * with a MIME type chosen by stream type, defaulting to audio/mpeg. Otherwise an ExoPlayerImpl
     * is set up from config, where local overrides for OkHttp and loop count take precedence over
     * remote values.
     */
    Player createPlayer(Station station, MediaMetadataCompat mediaMetadata)
    {
        MediaRouter.RouteInfo route = mediaRouteManager.getActiveCastRoute();
        Player player;
        int streamType = station.streamType;
        if(streamType != 3 && streamType != 4)
        {
            if(route != null)
            {
                String mimeType;
                switch(streamType)
                {
                    case 2:
                        mimeType = "audio/m4a";
                        break;
                    case 5:
                        mimeType = "application/x-mpegURL";
                        break;
                    case 6:
                        mimeType = "application/dash+xml";
                        break;
                    default:
                        mimeType = "audio/mpeg";
                }
                player = new CastPlayer(this, route, mediaMetadata, mimeType);

                Bundle b = new Bundle();
                b.putString("content_type", "castCreate");
                b.putString("item_id", String.valueOf(station._id));
                application.getAnalytics().logEvent("select_content", b);
            }
            else
            {
                ExoPlayerImpl exoPlayer = new ExoPlayerImpl(this);
                player = exoPlayer;
                String playerUserAgent = application.getRemoteString(
                        "PLAYER_USER_AGENT", null);
                if(!TextUtils.isEmpty(playerUserAgent))
                    exoPlayer.setUserAgent(playerUserAgent);
                if(station.streamType == 5) // HLS
                    exoPlayer.setStreamType(2);
                else if(station.streamType == 6) // DASH
                    exoPlayer.setStreamType(3);
                Boolean disableOkHttp = application.getDisableOkHttp();
                if(disableOkHttp == null)
                    disableOkHttp = application.getRemoteBoolean("DISABLE_OK_HTTP");
                log(Log.VERBOSE, "ExoPlayer: disable OkHttp: " + disableOkHttp);
                exoPlayer.setDisableOkHttp(disableOkHttp);
                Integer loopCount = application.getPlayerLoopCount();
                if(loopCount == null)
                    loopCount = (int)application.getRemoteNumber("PLAYER_LOOP_COUNT", null);
                log(Log.VERBOSE, "ExoPlayer: loop count: " + loopCount);
                exoPlayer.setLoopCount(loopCount);
            }
        }
        else
        {
            player = null;
        }
        if(player != null)
            player.setListener(playerControl.playerListener);
        return player;
    }

    /**
     * Changes only the heart rating in the reused builder and republishes the metadata.
     */
    void updateUserRating(boolean starred)
    {
        metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(starred));
        mediaSession.setMetadata(metadataBuilder.build());
    }

    private void log(int priority, String message)
    {
        // Prefixes each line with the instance hash, so messages from overlapping service
        // instances can be told apart. The Crashlytics line starts with the priority and a slash;
        // for example, VERBOSE (2) gives "2/PlaybackService: ...".
        String msg = "[" + hashCode() + "]" + message;
        Log.println(priority, "PlaybackService", msg);
        FirebaseCrashlytics.getInstance().log(priority + "/PlaybackService: " + msg);
    }
}

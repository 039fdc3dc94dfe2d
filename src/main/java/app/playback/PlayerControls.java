/*
 * Central playback controller: it turns station commands into loading, playing, pausing and
 * stopping, and keeps the media session, saved preferences and service locks in step. A play
 * request builds the station URL and runs a load task on its executor. The task's callback saves
 * the last station and calls _play, which releases the old player, creates a local or cast player,
 * takes audio focus and locks, and starts loading the stream. Volume fades run on fadeHandler in
 * 500 ms steps: up to full after a start or resume, and down when the sleep timer fires. The last
 * station, playlist, favorites and timer end time are stored in default SharedPreferences and read
 * back in the constructor.
 */
package app.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.mediarouter.media.MediaRouter;
import androidx.preference.PreferenceManager;

import com.renvezo.radiobox.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import loader.ImageLoader;
import app.util.ArrayUtils;
import app.util.ImmediateFuture;

/**
 * Controls station playback: loading and playing stations, volume fading, the sleep timer and favorites.
 */

public class PlayerControls
{
    /**
     * Writes to logcat and adds the same line, tagged with its priority, to the Crashlytics
     * breadcrumbs.
     */
    public static void log(int priority, String s) {
        Log.println(priority, "PlayerControl", s);
        FirebaseCrashlytics.getInstance().log("[" + priority + "] [PlayerControl] " + s);
    }


    //region Fields
    //====================================================================================================

    public final Context context;
    public final PreferenceReader settings;
    public final MediaHelper stationUrls;
    public final AudioServiceManager audioFocus;
    public final BackgroundTaskManager backgroundTasks;
    public final MediaRouteCallback routeCallback;
    public final ServiceManager serviceManager;
    public final PlayerMediaSession mediaSession;
    public final PlayerEventListener eventListener;

    public final ThreadPoolExecutor executor;

    /**
     * Last played station id, 0 when none; saveLastStation persists it and the constructor reads
     * it back.
     */
    public int stationId;
    /**
     * Playlist used for next and previous; may be null.
     */
    public int[] playlist;
    /**
     * Null means favorites are off: the session's shuffle flag is false and toggleFavorite does
     * nothing.
     */
    public int[] favorites;

    public final Handler uiHandler = new Handler(Looper.myLooper());
    public final Handler timerHandler = new Handler(Looper.myLooper());
    /**
     * One shared instance, so the removeCallbacks calls match the postDelayed that scheduled it.
     */
    public final Runnable timerRunnable = this::onTimerFired;

    public Player player;
    public Ringtone ringtone;

    /**
     * -1 means unknown, as for live streams. positionTime is the elapsed-realtime clock at the
     * last update and is reported to the session with position.
     */
    public long position = -1;
    public long duration = -1;
    public long positionTime = SystemClock.elapsedRealtime();

    /**
     * The one outstanding load or update task; each new one replaces it, and cancelPendingTask
     * interrupts it.
     */
    public Future<Station> pendingTask;

    /**
     * Current player volume, 0 to 1; fadeRunnable computes the next step from this field.
     */
    public float volume = 1.0f;
    /**
     * Set only by pause(). unpause uses it to choose between restarting playback and just resuming
     * the fade.
     */
    public boolean paused;
    /**
     * Change applied per fade tick, set by computeVolumeStep: positive fades in, negative fades
     * out, and 0 means no fade.
     */
    public float stepVolume;
    public final Handler fadeHandler = new Handler(Looper.myLooper());
    // changes the volume by one step every 500 ms until it reaches 1 (stop) or drops below 0 (release)
    public final Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            // A zero step or a missing player ends the chain without posting again.
            if (player != null && stepVolume != 0) {
                float newVolume = volume + stepVolume;
                // Overshoot is clamped: from 0.95 with step 0.1, 1.05 sets exactly 1 and posts no
                // further tick. Below 0, releasePlayer pauses through stopPlayback, which also
                // removes pending ticks.
                if (newVolume > 1f)
                    setVolume(1f);
                else if (newVolume < 0f)
                    releasePlayer();
                else {
                    setVolume(newVolume);
                    fadeHandler.postDelayed(fadeRunnable, 500);
                }
            }
        }
    };

    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Upper bound for the load executor, for example 9 on a four-core device.
     */
    public static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

    //====================================================================================================
    //endregion


    //region Init and control
    //====================================================================================================

    public PlayerControls(Context context, SharedPreferences prefs, PreferenceReader settings,
                          MediaHelper stationUrls, AudioServiceManager audioFocus, BackgroundTaskManager backgroundTasks,
                          MediaRouteCallback routeCallback, ServiceManager serviceManager, PlayerMediaSession mediaSession,
                          PlayerEventListener eventListener) {
        this.context = context;
        this.settings = settings;
        this.stationUrls = stationUrls;
        this.audioFocus = audioFocus;
        this.backgroundTasks = backgroundTasks;
        this.routeCallback = routeCallback;
        this.serviceManager = serviceManager;
        this.mediaSession = mediaSession;
        this.eventListener = eventListener;

        int keepAlive = 30;       // seconds
        // Station load and update tasks run here; idle threads, even the single core one, exit
        // after 30 seconds.
        this.executor = new ThreadPoolExecutor(1, MAX_POOL_SIZE, keepAlive, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
        executor.allowCoreThreadTimeOut(true);

        // rebuild time-stop timer:
        long timerStopTime = loadTimerStopTime(prefs);
        if (timerStopTime > 0) {
            // loadTimerStopTime returns 0 for a missing or past end time, so only a future end
            // time is rescheduled. For example, an end time 90 s away posts the timer with a 90
            // 000 ms delay.
            timerHandler.postDelayed(timerRunnable, timerStopTime - System.currentTimeMillis());
        }

        stationId = loadLastStationId(prefs);
        playlist = loadLastPlaylist(prefs);
        favorites = loadFavorites(prefs);

        // Publishes the restored station and playlist as STATE_NONE before anything plays; the
        // favorites flag is passed as favorites != null.
        mediaSession.updatePlaybackState(
            PlaybackStateCompat.STATE_NONE,
            getLastStationId(),
            playlist,
            favorites != null,
            position,
            duration,
            positionTime,
            0,
            0,
            null,
            false);

        mediaSession.updateAll(timerStopTime, playlist, favorites);
    }

    //====================================================================================================
    //endregion


    //region Commands (user actions)
    //====================================================================================================

    public boolean playStationById(int stationId, int loadingState) {
        // Leaves the playlist unchanged and uses the normal fade. The caller picks the state shown
        // while loading, such as the skipping states for next and previous.
        return loadAndPlay(stationId, null, false, loadingState, false);
    }

    public boolean playStationWithPlaylist(int stationId, int[] playlist) {
        // The alarm path: it replaces the saved playlist and uses VOLUME_STEP_ALARM for the
        // fade-in.
        return loadAndPlay(stationId, playlist, true, PlaybackStateCompat.STATE_CONNECTING, true);
    }

    public boolean playStationWithOptions(int stationId, int[] playlist, boolean updatePlaylist) {
        return loadAndPlay(stationId, playlist, updatePlaylist, PlaybackStateCompat.STATE_CONNECTING, false);
    }

    public boolean playStation(Station station, int[] playlist, boolean updatePlaylist) {
        // Skips loading: the ready station is wrapped as a completed future so pendingTask has
        // something to cancel later. _play's result is returned as is, and onLoadError is not
        // called on failure.
        cancelPendingTask();
        pendingTask = new ImmediateFuture<>(station);
        saveLastStation(station.id, playlist, updatePlaylist);
        return _play(station, playlist, false);
    }

    /* reload the current station */
    public void reloadCurrent() {
        // Only refreshes station data through an update task; nothing is played.
        int stationId = this.stationId;
        if (stationId > 0) {
            loadStation(stationId);
        }
    }

    public boolean replayCurrent() {
        // Returns false when no station has been played yet.
        return getLastStationId() > 0 && playStationById(getLastStationId(), PlaybackStateCompat.STATE_CONNECTING);
    }

    public void loadStation(int stationId) {
        String url = stationUrls.buildStationUrl(stationId);
        if (url == null)
            return;

        // The current pendingTask is passed in. A null result means no task was created, and
        // pendingTask is left as it was.
        FutureTask<Station> task = ImageLoader.createUpdateTask(pendingTask, stationId, url);
        if (task != null) {
            pendingTask = task;
            executor.execute(task);
        }
    }

    public void stopService() {
        // The player is released before the session goes inactive. STOPPED is published only if a
        // player or ringtone was actually released.
        boolean released = releaseAll();
        audioFocus.unregisterNoisyReceiver();
        audioFocus.abandonAudioFocus();
        serviceManager.releaseWifiLock();
        serviceManager.releaseWakeLock();
        routeCallback.stop();

        if (mediaSession.getSession().isActive()) {
            log(Log.VERBOSE, "stop: MediaSession.setActive(false)");
            mediaSession.getSession().setActive(false);
        }

        if (released) {
            notifyStateChanged(PlaybackStateCompat.STATE_STOPPED);
        }

        serviceManager.stop();
    }

    public void stopPlayback() {
        // Pauses rather than releases: the player object is kept so resume can play it again.
        if (player != null)
            player.pause();

        // Stops any running fade so it cannot change the volume after the pause.
        fadeHandler.removeCallbacks(fadeRunnable);
        cancelPendingTask();
        audioFocus.unregisterNoisyReceiver();
        audioFocus.abandonAudioFocus();
        serviceManager.pause();
    }

    public void releaseResources() {
        audioFocus.unregisterNoisyReceiver();
        audioFocus.abandonAudioFocus();
        // Also cancels the ping and poll tasks but, unlike stopPlayback, leaves the player
        // untouched.
        backgroundTasks.stop();
        serviceManager.releaseWifiLock();
        serviceManager.releaseWakeLock();
        serviceManager.pause();
    }

    public void onLoadError() {
        // Releases the player first, then focus and locks, and reports the failure as an error
        // state with the loading message.
        releaseAll();
        releaseResources();
        notifyError(PlaybackStateCompat.ERROR_CODE_ACTION_ABORTED, context.getString(R.string.errorLoading));
    }

    public void updateState(int state) {
        notifyStateChanged(state);

        // keep playing in background
        serviceManager.start();
        serviceManager.acquireWakeLock();
        serviceManager.acquireWifiLock();
    }

    //====================================================================================================
    //endregion


    //region Commands
    //====================================================================================================

    public boolean playNext() {
        int nextStationId = 0;
        if (getLastStationId() > 0) {
            nextStationId = getAdjacentStation(getLastStationId(), 1);
        }
        // The skipping states mark next and previous; the call is skipped when the playlist has
        // fewer than two entries.
        return nextStationId > 0 && playStationById(nextStationId, PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
    }

    public boolean playPrevious() {
        int previousStationId = 0;
        if (getLastStationId() > 0) {
            previousStationId = getAdjacentStation(getLastStationId(), -1);
        }
        // Mirror of playNext with a step of -1; from the first entry it wraps to the last.
        return previousStationId > 0 && playStationById(previousStationId, PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS);
    }

    public void seek(long position) {
        if (player != null)
            player.seek(position);
    }

    //====================================================================================================
    //endregion


    //region PlaybackControl preferences
    //====================================================================================================

    public int getLastStationId() {
        return stationId;
    }

    public int[] getFavorites() {
        return favorites;
    }

    public void setFavorites(int[] favorites) {
        // Arrays.equals treats two nulls as equal, so clearing an already-null list does nothing
        // and sends no event.
        if (Arrays.equals(favorites, this.favorites))
            return;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Stored as a comma-joined string; null removes the key, which loadFavorites reads back as
        // null.
        if (favorites != null)
            editor.putString("com.renvezo.radiobox.player.PlayerControls.KEY_FAVORITES", ArrayUtils.join(",", favorites));
        else
            editor.remove("com.renvezo.radiobox.player.PlayerControls.KEY_FAVORITES");
        editor.apply();

        this.favorites = favorites;
        mediaSession.setShuffle(favorites != null);
        // The rating shows whether the current station is in the new list.
        boolean favorite = favorites != null && ArrayUtils.contains(favorites, getLastStationId());
        mediaSession.updateRating(favorite);
        mediaSession.updateFavorites(favorites);

        // Tells the service through forwardEvent that the favorites changed.
        serviceManager.forwardEvent("com.renvezo.radiobox.player.PlaybackService.FAVORITES_ID");
    }

    public void toggleFavorite(boolean favorite) {
        // Needs a current station and favorites turned on; otherwise the call is ignored.
        if (getLastStationId() > 0 && favorites != null) {
            int index = ArrayUtils.indexOf(favorites, getLastStationId());
            if (favorite && index < 0) {
                // Adding appends at the end: [4, 8] with station 5 gives [4, 8, 5].
                int[] newFavorites = Arrays.copyOf(favorites, favorites.length + 1);
                newFavorites[newFavorites.length - 1] = getLastStationId();
                setFavorites(newFavorites);
            }
            else if (!favorite && index >= 0) {
                // Removal keeps the order of the rest: taking index 1 out of [4, 8, 5] copies [4],
                // then [5], giving [4, 5].
                int[] newFavorites = new int[favorites.length - 1];
                System.arraycopy(favorites, 0, newFavorites, 0, index);
                System.arraycopy(favorites, index + 1, newFavorites, index, favorites.length - index - 1);
                setFavorites(newFavorites);
            }
        }
    }

    public void notifyCountryChanged() {
        serviceManager.forwardEvent("com.renvezo.radiobox.player.PlaybackService.COUNTRY_ID");
    }

    public void notifyError(int errorCode, CharSequence message) {
        mediaSession.updatePlaybackState(
            PlaybackStateCompat.STATE_ERROR,
            getLastStationId(),
            playlist,
            favorites != null,
            position,
            duration,
            positionTime,
            0,
            errorCode,
            message,
            true);
    }

    //====================================================================================================
    //endregion


    //region Lifecycle
    //====================================================================================================

    private void onTimerFired() {
        log(Log.VERBOSE, "Timer: stop");
        // Fades down if a timer step is set; otherwise it pauses at once.
        fadeOutOrRelease();
    }

    public void cancelTimer() {
        // Only removes the pending callback; unlike cancelSleepTimer, it leaves the stored end
        // time and the session display as they are.
        timerHandler.removeCallbacks(timerRunnable);
    }

    /* Continue after a pause, or restart the volume fade while playing */
    public void unpause() {
        if (player != null) {
            // After a real pause, the locks are taken again and playback restarts at 0.2 volume
            // when a fade step is set; otherwise the volume stays where it was.
            if (paused) {
                serviceManager.acquireWakeLock();
                serviceManager.acquireWifiLock();
                if (computeVolumeStep(settings.getInt("VOLUME_STEP_NORMAL")))
                    setVolume(0.2f);
                player.play();
            }
            else {
                // When not paused, the fade restarts from the current volume; for example, after
                // lowerVolume set 0.2, it climbs back to 1 step by step.
                computeVolumeStep(settings.getInt("VOLUME_STEP_NORMAL"));
                scheduleFade();
            }
        }
        // Cleared even when there is no player.
        paused = false;
    }

    public void lowerVolume() {
        setVolume(0.2f);
    }

    public void stopAndClearPause() {
        stopPlayback();
        paused = false;
    }

    public void pause() {
        if (player != null) {
            // paused becomes true only when there is a player to pause.
            player.pause();
            paused = true;
        }
    }

    //====================================================================================================
    //endregion


    //region Lifecycle (MediaPlayer callbacks)
    //====================================================================================================

    public void notifyBuffering(int percent) {
        mediaSession.updatePlaybackState(
            PlaybackStateCompat.STATE_BUFFERING,
            getLastStationId(),
            playlist,
            favorites != null,
            position,
            duration,
            positionTime,
            percent,
            0,
            null,
            true);
    }

    public void notifyState(int state) {
        mediaSession.updatePlaybackState(
            state,
            getLastStationId(),
            playlist,
            favorites != null,
            position,
            duration,
            positionTime,
            0,
            0,
            null,
            true);
        // Reaching PLAYING is what starts the fade set up by _play, resume or unpause.
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            scheduleFade();
        }
    }

    public void updatePosition(long position, long duration) {
        setPosition(position, duration);
        // Passes this.position because setPosition may have replaced the argument with -1.
        mediaSession.updatePosition(this.position, positionTime);
    }

    public void clearMediaState() {
        serviceManager.resume();
    }

    //====================================================================================================
    //endregion


    //region Resume and timer
    //====================================================================================================

    public boolean resume() {
        // Stops the old fade and the pending load before reusing the existing player.
        fadeHandler.removeCallbacks(fadeRunnable);
        cancelPendingTask();

        if (player != null) {
            // Cleared before the focus request, so a denied request still leaves paused false and
            // returns false.
            paused = false;

            if (!audioFocus.requestAudioFocus()) {
                log(Log.WARN, "resume: requestAudioFocus() == false");
                return false;
            }

            audioFocus.registerNoisyReceiver();
            serviceManager.start();
            serviceManager.acquireWakeLock();
            serviceManager.acquireWifiLock();

            if (computeVolumeStep(settings.getInt("VOLUME_STEP_NORMAL")))
                setVolume(0.2f);
            player.play();
            return true;
        }
        return false;
    }

    public void startSleepTimer(int seconds) {
        timerHandler.removeCallbacks(timerRunnable);
        // Multiplying by 1000L keeps the product a long, so a large second count cannot overflow
        // int; 1800 s becomes 1 800 000 ms.
        timerHandler.postDelayed(timerRunnable, seconds * 1000L);
        // The wall-clock end time is saved, so the constructor can rebuild the timer after a
        // restart.
        long timerStopTime = System.currentTimeMillis() + seconds * 1000L;
        mediaSession.updateTimerStop(timerStopTime);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("com.renvezo.radiobox.player.PlayerControls.KEY_TIMER_STOP_TIME", timerStopTime);
        editor.apply();
    }

    public void cancelSleepTimer() {
        cancelTimer();

        // Zero tells the session that no timer is set, matching the removed preference.
        mediaSession.updateTimerStop(0);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("com.renvezo.radiobox.player.PlayerControls.KEY_TIMER_STOP_TIME");
        editor.apply();
    }

    //====================================================================================================
    //endregion


    //region Helper
    //====================================================================================================

    public final boolean loadAndPlay(int stationId, int[] playlist, boolean saveLastPlaylist, int loadingState, boolean playAlarm) {
        String url = stationUrls.buildStationUrl(stationId);
        if (url == null)
            return false;

        // The callback gets null for a failed load. A failure there or inside _play ends in
        // onLoadError.
        FutureTask<Station> task = ImageLoader.createLoadTask(pendingTask, stationId, url, uiHandler, station -> {
            if (station != null) {
                saveLastStation(station.id, playlist, saveLastPlaylist);
                if (!_play(station, playlist, playAlarm)) {
                    onLoadError();
                }
            }
            else {
                onLoadError();
            }
        });
        // When no task is created, this returns true without changing the state or pendingTask.
        if (task == null)
            return true;

        // The loading state is published and the locks taken before the task starts.
        updateState(loadingState);

        pendingTask = task;
        executor.execute(task);
        return true;
    }

    public final boolean _play(Station station, int[] playlist, boolean isAlarm) {
        // Drops the previous player, pending task and background tasks first, so each failure
        // return below leaves nothing playing.
        releaseAll();

        String streamUrl = stationUrls.buildPlayUrl(station.id);
        if (TextUtils.isEmpty(streamUrl)) {
            log(Log.INFO, "_play: streamUrl is empty");
            return false;
        }

        // Here the flag passed is whether this station is one of the favorites.
        boolean shuffle = favorites != null && ArrayUtils.contains(favorites, station.id);
        mediaSession.setNowPlaying(station, playlist, shuffle);

        routeCallback.start();

        // A null player (RTMP and external stream types) makes _play fail, and loadAndPlay then
        // reports a load error.
        player = createPlayer(station);
        if (player == null) {
            log(Log.INFO, "_play: _createPlayer() == null");
            return false;
        }
        paused = false;

        // Without focus nothing is loaded, and the caller sees a failure.
        if (!audioFocus.requestAudioFocus()) {
            log(Log.WARN, "_play: requestAudioFocus() == false");
            return false;
        }

        audioFocus.registerNoisyReceiver();
        notifyStateChanged(PlaybackStateCompat.STATE_CONNECTING);
        serviceManager.start();
        serviceManager.acquireWakeLock();
        serviceManager.acquireWifiLock();
        if (!mediaSession.getSession().isActive()) {
            log(Log.VERBOSE, "_play: MediaSession.setActive(true)");
            mediaSession.getSession().setActive(true);
        }
        log(Log.VERBOSE, "_play: type " + station.streamType + "; " + streamUrl);
        player.load(streamUrl);

        // With fading on, playback starts quiet at 0.05, and notifyState(PLAYING) schedules the
        // climb. A step of 10 adds 0.1 every 500 ms and reaches 1 after about ten ticks, roughly 5
        // s. With fading off, only the field is set to full.
        if (computeVolumeStep(settings.getInt(isAlarm ? "VOLUME_STEP_ALARM" : "VOLUME_STEP_NORMAL")))
            setVolume(0.05f);
        else
            volume = 1f;

        return true;
    }

    public final void notifyStateChanged(int state) {
        mediaSession.updatePlaybackState(
            state,
            getLastStationId(),
            playlist,
            favorites != null,
            position,
            duration,
            positionTime,
            0,
            0,
            null,
            false);
    }

    public void scheduleFade() {
        fadeHandler.removeCallbacks(fadeRunnable);
        // Posts only when a step is set; any pending tick is removed first, so one chain replaces
        // the last.
        if (stepVolume != 0)
            fadeHandler.postDelayed(fadeRunnable, 500);
    }

    public final Player createPlayer(Station station) {
        Player player = null;

        // the cast player is used while a cast session is available
        MediaRouter.RouteInfo remoteRoute = routeCallback.getRemoteRoute();

        Player.SourceType type = Player.SourceType.fromCode(station.streamType);
        // _RTMP and _EXTERNAL yield no player. Every other type gets a cast player when a remote
        // route exists, and a local ExoPlayerImpl otherwise.
        switch (type) {
            case _RTMP:
                break;

            case _EXTERNAL:
                break;

            default:
                if (remoteRoute != null) {
                    String contentType;
                    // MIME type for the cast player; anything other than HLS, DASH or M4A is sent
                    // as audio/mpeg.
                    switch (type) {
                        case HLS:
                            contentType = "application/x-mpegURL";
                            break;
                        case DASH:
                            contentType = "application/dash+xml";
                            break;
                        case M4A:
                            contentType = "audio/m4a";
                            break;
                        default:
                            contentType = "audio/mpeg";
                    }
                    // Gets the session metadata that setNowPlaying set just before in _play.
                    player = new RemotePlayer(context, remoteRoute, mediaSession.getMetadata(), contentType);

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "castCreate");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(station.id));
                    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
                else {
                    ExoPlayerImpl exoPlayer = new ExoPlayerImpl(context);
                    player = exoPlayer;

                    String userAgent = settings.getString("PLAYER_USER_AGENT");
                    // An empty setting keeps the player's own user agent.
                    if (!TextUtils.isEmpty(userAgent))
                        exoPlayer.setUserAgent(userAgent);

                    exoPlayer.setSourceType(type);
                    // A true setting selects the default HTTP stack.
                    boolean disableOkHttp = settings.getBoolean("DISABLE_OK_HTTP");
                    log(Log.VERBOSE, "ExoPlayer: disable OkHttp: " + disableOkHttp);
                    exoPlayer.setUseDefaultHttp(disableOkHttp);

                    int loopCount = settings.getInt("PLAYER_LOOP_COUNT");
                    log(Log.VERBOSE, "ExoPlayer: loop count: " + loopCount);
                    exoPlayer.setLoopCount(loopCount);

                    exoPlayer.setMaxRetries(settings.getInt("PLAYER_RETRY_COUNT"));
                }
                break;
        }

        if (player != null)
            player.setListener(eventListener);

        return player;
    }

    // returns the station "change" places away in the playlist, wrapping around; the first one if not found
    public final int getAdjacentStation(int stationId, int change) {
        if (playlist != null && playlist.length > 1) {
            for (int i = 0; i < playlist.length; i++) {
                if (playlist[i] == stationId) {
                    // The double modulo keeps the index non-negative. In [7, 3, 9], going back
                    // from 7 gives (0 - 1) % 3 = -1, then +3 and % 3 give 2, which is 9. Going
                    // forward from 9 gives (2 + 1) % 3 = 0, which is 7.
                    return playlist[(((i + change) % playlist.length) + playlist.length) % playlist.length];
                }
            }
            // A station that is not in the playlist jumps to the first entry.
            return playlist[0];
        }
        return 0;
    }

    //====================================================================================================
    //endregion


    //region Other stuff
    //====================================================================================================

    public final void setVolume(float volume) {
        this.volume = volume;
        // The value is stored even with no player, because fadeRunnable computes its next step
        // from this field.
        if (player != null) {
            player.setVolume(volume);
        }
    }


    // the setting is a percentage per step; values outside (-100, 100) disable fading
    public final boolean computeVolumeStep(int stepPercent) {
        // 10 gives 0.1 and -25 gives -0.25; 100, -100 and 0 all give 0. Returns whether fading is
        // on.
        stepVolume = stepPercent > -100 && stepPercent < 100 ? stepPercent / 100f : 0f;
        return stepVolume != 0;
    }

    public final boolean releaseAll() {
        // Fades and loads are stopped first, so no callback touches the player while it is torn
        // down.
        fadeHandler.removeCallbacks(fadeRunnable);
        cancelPendingTask();

        resetPosition();
        boolean released = false;

        if (player != null) {
            player.stop();
            // The listener is detached so the stopped player no longer reports to eventListener.
            player.setListener(null);
            player = null;
            released = true;
        }

        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;

            // Stopping a ringtone also cancels the sleep timer and its stored end time.
            cancelSleepTimer();
            released = true;
        }

        // Ping and poll stop whenever the player is released.
        backgroundTasks.stop();
        return released;
    }

    public final void cancelPendingTask() {
        if (pendingTask != null) {
            // cancel(true) interrupts a running task; the field keeps the cancelled future until a
            // new task replaces it.
            pendingTask.cancel(true);
        }
    }

    public void setPosition(long position, long duration) {
        positionTime = SystemClock.elapsedRealtime();
        // A duration of zero or less is treated as unknown, as for a live stream, so position and
        // duration both become -1.
        if (duration <= 0) {
            position = -1;
            duration = -1;
        }

        // The session hears about the duration only when it changes, for example from -1 to
        // 240000.
        if (this.duration != duration)
            mediaSession.updateDuration(duration);

        this.position = position;
        this.duration = duration;
    }

    public final void resetPosition() {
        position = -1;
        duration = -1;
    }

    public final void releasePlayer() {
        // Pauses through stopPlayback instead of destroying the player.
        stopPlayback();
    }

    public final void fadeOutOrRelease() {
        // The timer setting is negated to fade down; a zero volume or a disabled step pauses at
        // once. A setting of 20 gives -0.2 per tick, so from 1 the volume drops below 0 on about
        // the sixth tick, roughly 3 s.
        if (volume > 0 && computeVolumeStep(-settings.getInt("VOLUME_STEP_TIMER")))
            scheduleFade();
        else
            releasePlayer();
    }

    public final void saveLastStation(int stationId, int[] playlist, boolean updatePlaylist) {
        // && binds tighter than ||, so this writes when the station changed, or when a playlist
        // update was asked for and the list differs.
        if (stationId != this.stationId || updatePlaylist && !Arrays.equals(playlist, this.playlist)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

            this.stationId = stationId;
            editor.putInt("com.renvezo.radiobox.player.PlayerControls.KEY_LAST_STATION_ID", stationId);

            if (updatePlaylist) {
                this.playlist = playlist;
                mediaSession.updatePlaylist(playlist);
                if (playlist != null) {
                    editor.putString("com.renvezo.radiobox.player.PlayerControls.KEY_LAST_PLAYLIST", ArrayUtils.join(",", playlist));
                    // The queue is rebuilt around the new station.
                    mediaSession.updateQueue(stationId, playlist);
                } else {
                    editor.remove("com.renvezo.radiobox.player.PlayerControls.KEY_LAST_PLAYLIST");
                    mediaSession.publishQueue(null, null);
                }
            }
            else if (this.playlist != null)
                mediaSession.updateQueue(stationId, this.playlist);

            editor.apply();
        }
    }

    public static int[] loadFavorites(SharedPreferences prefs) {
        int[] favorites = null;
        String favoritesStr = prefs.getString("com.renvezo.radiobox.player.PlayerControls.KEY_FAVORITES", null);
        // A missing or empty string yields null, meaning favorites are off.
        if (!TextUtils.isEmpty(favoritesStr))
            favorites = ArrayUtils.splitToInts(",", favoritesStr);
        return favorites;
    }

    public static int loadLastStationId(SharedPreferences prefs) {
        // 0 when nothing is saved; the play helpers treat that as no station.
        return prefs.getInt("com.renvezo.radiobox.player.PlayerControls.KEY_LAST_STATION_ID", 0);
    }

    public static int[] loadLastPlaylist(SharedPreferences prefs) {
        int[] lastPlaylist = null;
        String lastPlaylistStr = prefs.getString("com.renvezo.radiobox.player.PlayerControls.KEY_LAST_PLAYLIST", null);
        if (!TextUtils.isEmpty(lastPlaylistStr))
            lastPlaylist = ArrayUtils.splitToInts(",", lastPlaylistStr);
        return lastPlaylist;
    }

    public static long loadTimerStopTime(SharedPreferences prefs) {
        // rebuild time-stop timer:
        long timerStopTime = prefs.getLong("com.renvezo.radiobox.player.PlayerControls.KEY_TIMER_STOP_TIME", 0);
        if (timerStopTime <= System.currentTimeMillis()) {
            // already passed
            timerStopTime = 0;
        }
        return timerStopTime;
    }

    //====================================================================================================
    //endregion
}

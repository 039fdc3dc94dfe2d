/*
 * Translates media session commands into calls on PlayerControls: play, prepare, pause, seek,
 * skip, stop, rating and custom actions. Custom actions carry the MediaHelper settings, the
 * favorites playlist or a sleep-timer value encoded in the action name, and static helpers build
 * the matching bundles for controllers. Text searches run asynchronously: the URL from MediaHelper
 * is loaded on a single-thread executor, results come back through the handler, and the first
 * station is played. Play, pause, skip and stop commands cancel any pending search first and fall
 * back to clearMediaState when PlayerControls reports it could not handle them.
 */
package app.playback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import androidx.preference.PreferenceManager;
import loader.ImageLoader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.util.BundleCompat;

/**
 * Обрабатывает команды медиасессии.
 */
public class SessionCallback extends MediaSessionCompat.Callback {
    public final Context context;
    public final PreferenceReader preferences;
    public final MediaHelper mediaHelper;
    /**
     * Injected after construction by setPlayer; every command handler dereferences it, so it must
     * be set first.
     */
    public PlayerControls player;

    /**
     * Bound to the constructing thread's looper, so search results are delivered on that thread.
     */
    public final Handler handler = new Handler(Looper.myLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The last search task started, kept so that a new command can cancel it. It is not cleared
     * after completion, and cancelling a finished task has no effect.
     */
    public FutureTask<List<Station>> pendingLoad;

    public static void log(int priority, String msg) {
        Log.println(priority, "SessionCallback", msg);
        FirebaseCrashlytics.getInstance().log("[" + priority + "] [SessionCallback] " + msg);
    }

    public SessionCallback(Context context, PreferenceReader preferences, MediaHelper mediaHelper) {
        this.context = context;

        this.preferences = preferences;
        this.mediaHelper = mediaHelper;
    }

    public void setPlayer(PlayerControls player) {
        this.player = player;
    }

    public static Bundle createItemBundle(Station item, boolean createPlaylist, int[] playlist) {
        Bundle bundle = new Bundle(2);
        bundle.putParcelable("com.renvezo.radiobox.player.SessionCallback.KEY_ITEM", item);

        // The playlist key is added only on request, because onPlayFromMediaId treats the mere
        // presence of the key as a request to build a playlist, even when the array is null.
        if (createPlaylist) {
            bundle.putIntArray("com.renvezo.radiobox.player.SessionCallback.KEY_PLAYLIST", playlist);
        }

        return bundle;
    }

    public static Bundle createPlaylistBundle(int[] playlist) {
        Bundle bundle = new Bundle(1);
        bundle.putIntArray("com.renvezo.radiobox.player.SessionCallback.KEY_PLAYLIST", playlist);

        return bundle;
    }

    public static String timerAction(int timerValue) {
        return "com.renvezo.radiobox.player.SessionCallback.ACTION_TIMER" + timerValue;
    }

    public static String timerActionPrefix() {
        return "com.renvezo.radiobox.player.SessionCallback.ACTION_TIMER";
    }

    public void reset() {
        cancelPendingLoad();
        // After shutdown the executor rejects new tasks, so searchMedia must not be called once
        // reset has run.
        executor.shutdown();
    }

    public final void cancelPendingLoad() {
        if (pendingLoad != null) {
            // Passing true interrupts the loading thread if the task is already running.
            pendingLoad.cancel(true);
        }
    }

    public final void handleRating(RatingCompat rating) {
        // Only heart ratings change favorites; other styles just clear the media state.
        if (rating.getRatingStyle() == RatingCompat.RATING_HEART) {
            player.toggleFavorite(rating.hasHeart());
        }
        player.clearMediaState();
    }

    //region media browser
    public static void sendMediaHelper(MediaControllerCompat mediaController, MediaHelper mediaHelper) {
        Bundle extras = new Bundle(1);
        extras.putParcelable("com.renvezo.radiobox.player.SessionCallback.KEY_MEDIA_HELPER", mediaHelper);

        mediaController.getTransportControls().sendCustomAction("com.renvezo.radiobox.player.SessionCallback.ACTION_MEDIA_HELPER", extras);
    }

    public static void sendFavorites(MediaControllerCompat mediaController, int[] playlist) {
        Bundle extras = createPlaylistBundle(playlist);

        mediaController.getTransportControls().sendCustomAction("com.renvezo.radiobox.player.SessionCallback.ACTION_FAVORITES", extras);
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        super.onCustomAction(action, extras);
        log(Log.VERBOSE, "onCustomAction: " + action);
        if ("com.renvezo.radiobox.player.SessionCallback.ACTION_MEDIA_HELPER".equals(action)) {
            if (extras != null) {
                MediaHelper mediaHelper = BundleCompat.getParcelable(extras, "com.renvezo.radiobox.player.SessionCallback.KEY_MEDIA_HELPER", MediaHelper.class);
                if (mediaHelper != null) {
                    // The incoming settings are persisted to the default shared preferences before
                    // being copied into the live instance.
                    mediaHelper.saveToPreferences(PreferenceManager.getDefaultSharedPreferences(context));
                    // Compared before copyFrom, because afterwards both instances would build the
                    // same URL; a change in the first country URL triggers notifyCountryChanged.
                    boolean isSame = TextUtils.equals(this.mediaHelper.buildCountryUrl(0), mediaHelper.buildCountryUrl(0));
                    this.mediaHelper.copyFrom(mediaHelper);
                    if (!isSame) {
                        player.notifyCountryChanged();
                    }
                }
            }
        } else if ("com.renvezo.radiobox.player.SessionCallback.ACTION_FAVORITES".equals(action)) {
            if (extras != null && extras.containsKey("com.renvezo.radiobox.player.SessionCallback.KEY_PLAYLIST")) {
                // The key check keeps favorites unchanged when the bundle carries no playlist.
                player.setFavorites(extras.getIntArray("com.renvezo.radiobox.player.SessionCallback.KEY_PLAYLIST"));
            }
        } else if (action.startsWith(timerActionPrefix())) {
            // The timer value is the action suffix: "...ACTION_TIMER30" calls startSleepTimer(30),
            // while an empty suffix or 0 cancels the timer; a non-numeric suffix makes parseInt
            // throw.
            String value = action.substring(timerActionPrefix().length());
            int timerValue = 0;
            if (!TextUtils.isEmpty(value)) {
                timerValue = Integer.parseInt(value);
            }
            if (timerValue > 0) {
                player.startSleepTimer(timerValue);
            }
            else {
                player.cancelSleepTimer();
            }
        }
        // Runs after every custom action, whether it was recognised or not.
        player.clearMediaState();
    }
    //endregion

    //region onPlay*
    @Override
    public void onPlay() {
        super.onPlay();
        log(Log.VERBOSE, "onPlay");
        cancelPendingLoad();
        // Resuming paused playback is tried first, then replaying the current station; the media
        // state is cleared only if both fail.
        if (player.resume()) {
            return;
        }
        if (player.replayCurrent()) {
            return;
        }
        player.clearMediaState();
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        super.onPlayFromMediaId(mediaId, extras);
        log(Log.VERBOSE, "onPlayFromMediaId: " + mediaId);
        cancelPendingLoad();
        Station item = null;
        boolean createPlaylist = false;
        int[] playlist = null;
        if (extras != null) {
            item = BundleCompat.getParcelable(extras, "com.renvezo.radiobox.player.SessionCallback.KEY_ITEM", Station.class);
            if (extras.containsKey("com.renvezo.radiobox.player.SessionCallback.KEY_PLAYLIST")) {
                createPlaylist = true;
                playlist = extras.getIntArray("com.renvezo.radiobox.player.SessionCallback.KEY_PLAYLIST");
            }
        }
        boolean handled;
        // A playable station in the extras is used directly; otherwise the mediaId is parsed as a
        // station id, and a non-numeric id throws NumberFormatException.
        if (item != null && item.isPlayable()) {
            handled = player.playStation(item, playlist, createPlaylist);
        }
        else {
            int stationId = Integer.parseInt(mediaId);
            handled = player.playStationWithOptions(stationId, playlist, createPlaylist);
        }
        if (!handled) {
            player.clearMediaState();
        }
    }

    @Override
    public void onPlayFromSearch(String query, Bundle extras) {
        super.onPlayFromSearch(query, extras);
        log(Log.VERBOSE, "onPlayFromSearch: " + query);
        cancelPendingLoad();
        // An empty query behaves like plain play; if neither resume nor replay succeeds, it falls
        // through to a search with that empty query.
        if (TextUtils.isEmpty(query)) {
            if (player.resume()) {
                return;
            }
            if (player.replayCurrent()) {
                return;
            }
        }
        searchMedia(query);
    }
    //endregion
    //region onPrepare*
    @Override
    public void onPrepare() {
        super.onPrepare();
        log(Log.VERBOSE, "onPrepare");
        player.reloadCurrent();
        player.clearMediaState();
    }

    @Override
    public void onPrepareFromMediaId(String mediaId, Bundle extras) {
        super.onPrepareFromMediaId(mediaId, extras);
        log(Log.VERBOSE, "onPrepareFromMediaId: " + mediaId);
        // The mediaId must be numeric, because parseInt throws otherwise.
        player.loadStation(Integer.parseInt(mediaId));
        player.clearMediaState();
    }

    @Override
    public void onPrepareFromSearch(String query, Bundle extras) {
        super.onPrepareFromSearch(query, extras);
        log(Log.VERBOSE, "onPrepareFromSearch: " + query);
        // Nothing is loaded for a search preparation; only the media state is cleared.
        player.clearMediaState();
    }
    //endregion
    //region on*
    @Override
    public void onPause() {
        super.onPause();
        log(Log.VERBOSE, "onPause");
        cancelPendingLoad();
        player.pause();
    }

    @Override
    public void onSeekTo(long position) {
        super.onSeekTo(position);
        log(Log.VERBOSE, "onSeekTo: " + position);
        player.seek(position);
        player.clearMediaState();
    }

    @Override
    public void onSkipToPrevious() {
        super.onSkipToPrevious();
        log(Log.VERBOSE, "onSkipToPrevious");
        cancelPendingLoad();
        if (!player.playPrevious()) {
            player.clearMediaState();
        }
    }

    @Override
    public void onSkipToNext() {
        super.onSkipToNext();
        log(Log.VERBOSE, "onSkipToNext");
        cancelPendingLoad();
        if (!player.playNext()) {
            player.clearMediaState();
        }
    }

    @Override
    public void onSkipToQueueItem(long id) {
        super.onSkipToQueueItem(id);
        log(Log.VERBOSE, "onSkipToQueueItem: " + id);
        cancelPendingLoad();
        // The queue id is narrowed to int; the loading state is skipping to a queue item.
        if (!player.playStationById((int) id, PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM)) {
            player.clearMediaState();
        }
    }

    @Override
    public void onSetRating(RatingCompat rating) {
        super.onSetRating(rating);
        log(Log.VERBOSE, "onSetRating: " + rating);
        handleRating(rating);
    }

    @Override
    public void onSetRating(RatingCompat rating, Bundle extras) {
        super.onSetRating(rating, extras);
        log(Log.VERBOSE, "onSetRating: " + rating + "; " + extras);
        handleRating(rating);
    }

    @Override
    public void onStop() {
        super.onStop();
        log(Log.VERBOSE, "onStop");
        cancelPendingLoad();
        player.stopService();
    }
    //endregion

    //region search media
    private void onLoadedItems(List<Station> stations) {
        // The first station is played, and the ids of all results form the playlist; e.g. results
        // with ids 7, 12 and 30 play station 7 with playlist [7, 12, 30]. An empty or null list,
        // or a refused playStation, reports a load error.
        if (stations != null && !stations.isEmpty()) {
            Station station = stations.get(0);
            int[] playlist = new int[stations.size()];
            for (int i = 0; i < playlist.length; i++) {
                playlist[i] = stations.get(i).id;
            }
            boolean loaded = player.playStation(station, playlist, true);
            if (!loaded) {
                player.onLoadError();
            }
        } else {
            player.onLoadError();
        }
    }

    public final void searchMedia(String query) {
        // The list size read from remote config is passed to MediaHelper together with the query;
        // a null URL means no search can be made, so the media state is just cleared.
        int listSize = preferences.getInt("MEDIA_BROWSER_LIST_SIZE");
        String url = mediaHelper.buildSearchUrl(query, listSize);
        if (url == null) {
            player.clearMediaState();
            return;
        }
        // Connecting is reported before the task starts; the loader posts its result through the
        // handler to onLoadedItems, and the task is kept in pendingLoad so that later commands can
        // cancel it.
        player.updateState(PlaybackStateCompat.STATE_CONNECTING);
        pendingLoad = ImageLoader.loadStations(url, handler, this::onLoadedItems);
        executor.execute(pendingLoad);
    }
    //endregion
}

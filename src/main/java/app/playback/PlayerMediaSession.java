/*
 * Wraps a MediaSessionCompat and keeps reusable builders for playback state, metadata and session
 * extras. Each update method edits one builder and then publishes the built result to the session.
 * Station logos, track art and the queue's station list are fetched on a single-thread executor.
 * The results are posted back through the handler to the looper of the thread that constructed the
 * object. setCallback must be called before track updates, position updates, view-updating state
 * changes or finished downloads, because those paths call callback without a null check.
 */
package app.playback;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import com.renvezo.application.MainActivity;
import com.renvezo.radiobox.R;

import app.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import loader.ImageLoader;

public class PlayerMediaSession {
    /**
     * FLAG_IMMUTABLE exists only from API 23, so older devices get 0, which adds no flag when
     * OR-ed into the PendingIntent flags.
     */
    public static final int flagImmutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? PendingIntent.FLAG_IMMUTABLE
            : 0;

    public final PreferenceReader settings;
    public final MediaHelper urls;
    public final Handler handler;
    public final ExecutorService executor;
    public final Bundle extras;
    public final Bundle sessionExtras;
    public final PlaybackStateCompat.Builder playbackState;
    public final MediaMetadataCompat.Builder metadataBuilder;
    public final MediaSessionCompat session;
    /**
     * The art task also serves as a one-entry cache: loadArt reuses its result when asked again
     * for lastArtUri instead of downloading again.
     */
    public FutureTask<Bitmap> artTask;
    public FutureTask<Bitmap> iconTask;
    public FutureTask<List<Station>> queueTask;
    /**
     * These hold the URI and key of the current artTask and iconTask, which loadArt and loadIcon
     * compare against new requests.
     */
    public String lastArtUri;
    public String lastIconKey;
    /**
     * This flag is true while the track art belongs to the current track. Station changes and idle
     * states clear it, and applyArt checks it so a download that finishes late does not bring back
     * art that was already dropped.
     */
    public boolean artPending;
    public ServiceLifecycle callback;

    public PlayerMediaSession(Context context, PreferenceReader settingsReader, MediaHelper urlBuilder, SessionCallback sessionCallback) {
        // The handler is bound to the constructing thread's looper, so that thread must have one.
        // All downloaded results are applied on it, which keeps builder and session access on one
        // thread.
        handler = new Handler(Looper.myLooper());
        // With a single worker, art, icon and queue tasks run one at a time in submission order,
        // so a new request can wait behind a running download.
        executor = Executors.newSingleThreadExecutor();
        extras = new Bundle();
        metadataBuilder = new MediaMetadataCompat.Builder();

        settings = settingsReader;
        urls = urlBuilder;

        // The state builder has to exist before the session is created, because the session
        // receives its first state from it below.
        playbackState = createPlaybackState(context);
        sessionExtras = createExtras();

        Intent pointerIntent = new Intent(context, MainActivity.class);
        pointerIntent.setAction("com.renvezo.radiobox.player.PlaybackService.ACTION_MEDIA_SESSION");
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent before creating this one.
        PendingIntent pointerPendingIntent = PendingIntent.getActivity(context, 0, pointerIntent, flagImmutable | PendingIntent.FLAG_CANCEL_CURRENT);

        session = new MediaSessionCompat(context, "MediaSession");
        session.setCallback(sessionCallback);
        session.setPlaybackState(playbackState.build());
        session.setSessionActivity(pointerPendingIntent);
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        session.setExtras(sessionExtras);
        session.setQueueTitle(context.getString(R.string.recent));
    }

    public static Bitmap fetchBitmap(String artUri) throws Exception {
        return ImageLoader.downloadBitmap(artUri);
    }

    public static Bitmap fetchIcon(String iconKey) throws Exception {
        return ImageLoader.downloadIcon(iconKey);
    }

    public MediaSessionCompat getSession() {
        return session;
    }

    /**
     * Reads the metadata back through the controller, so it reflects the last setMetadata call,
     * not builder edits that have not been published yet.
     */
    public MediaMetadataCompat getMetadata() {
        return session.getController().getMetadata();
    }

    public MediaSessionCompat.Token getSessionToken() {
        return session.getSessionToken();
    }

    /**
     * cancel(true) interrupts downloads that are still running, so their done handlers skip
     * posting results once the session is released.
     */
    public void release() {
        if (artTask != null)
            artTask.cancel(true);
        if (iconTask != null)
            iconTask.cancel(true);
        if (queueTask != null)
            queueTask.cancel(true);
        session.release();
    }

    public void setCallback(ServiceLifecycle callback) {
        this.callback = callback;
    }

    /**
     * The put helpers only edit the shared bundle, so one setExtras call at the end publishes all
     * three changes together.
     */
    public void updateAll(long timerStopTime, int[] playlist, int[] favorites) {
        putTimerStop(timerStopTime);
        putPlaylist(playlist);
        putFavorites(favorites);
        session.setExtras(sessionExtras);
    }

    public void updateFavorites(int[] favorites) {
        putFavorites(favorites);
        session.setExtras(sessionExtras);
    }

    public void updatePlaylist(int[] playlist) {
        putPlaylist(playlist);
        session.setExtras(sessionExtras);
    }

    public void updateTimerStop(long timerStopTime) {
        putTimerStop(timerStopTime);
        session.setExtras(sessionExtras);
    }

    /**
     * Replaces every station-level field in the reused builder, so values left over from the
     * previous station are overwritten rather than merged.
     */
    public void setNowPlaying(final Station station, final int[] playlist, boolean favorite) {
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(station.id));
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, station.title);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, station.subtitle);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, station.description);
        // A duration of -1 stands for unknown length until updateDuration supplies a real value.
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, station.genres != null ? TextUtils.join(", ", station.genres) : null);

        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, station.title);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, station.subtitle);

        metadataBuilder.putLong("com.renvezo.radiobox.player.MediaSession.KEY_STATUS", station.status);
        metadataBuilder.putLong("com.renvezo.radiobox.player.MediaSession.KEY_LOGO_VERSION", station.logoVersion);
        metadataBuilder.putLong("com.renvezo.radiobox.player.MediaSession.KEY_STREAM_TYPE", station.streamType);

        // Without a playlist, both track number and track count are published as 0.
        if (playlist != null) {
            final int index = ArrayUtils.indexOf(playlist, station.id);
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, index + 1);
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, playlist.length);
        } else {
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 0);
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 0);
        }

        setRating(favorite);
        // Clears the previous station's track title, album, author and art URI.
        setTrackText(null, null, null, null);

        // The logo URI is published immediately so clients can fetch it themselves. The bitmap
        // arrives later as album art through loadIcon.
        final String iconUri = urls.buildLogoUrl(station);
        setIconUri(iconUri);
        loadIcon(iconUri);
        // Art is cleared for the new station, and a previous track's download still running is
        // dropped. Track art arrives later through updateTrackInfo.
        artPending = false;
        setArt(null);

        session.setMetadata(metadataBuilder.build());
    }

    /**
     * The builder keeps all other fields, so only the duration changes in the republished
     * metadata.
     */
    public void updateDuration(long duration) {
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);

        session.setMetadata(metadataBuilder.build());
    }

    public void updateRating(boolean favorite) {
        setRating(favorite);

        session.setMetadata(metadataBuilder.build());
    }

    /**
     * The text and art URI are published right away. loadArt sets either a cached bitmap or null
     * for now, and a new bitmap is published later from the art task.
     */
    public void updateTrackInfo(String title, String album, String artist, String artUri) {
        log(Log.VERBOSE, "updateMetadataTrack: " + title);

        setTrackText(title, album, artist, artUri);

        loadArt(artUri);

        session.setMetadata(metadataBuilder.build());
        callback.onSessionChanged();
    }

    /**
     * The playback speed is fixed at 1. The active queue item id is the station id, which matches
     * the QueueItem ids built in publishQueue.
     */
    public void updatePlaybackState(int state, int stationId, int[] playlist, boolean canRate, long position, long duration, long updateTime, int attempt, int errorCode, CharSequence errorMessage, boolean updateView) {
        playbackState.setActions(getAvailableActions(state, stationId, playlist, canRate, duration));
        playbackState.setState(state, position, 1, updateTime);
        playbackState.setErrorMessage(errorCode, errorMessage);
        playbackState.setActiveQueueItemId(stationId);
        extras.putString("androidx.media.PlaybackStateCompat.Extras.KEY_MEDIA_ID", String.valueOf(stationId));
        // The extras bundle is reused across calls, so the retry count has to be removed
        // explicitly when attempt is 0. Otherwise a stale count would remain.
        if (attempt > 0)
            extras.putInt("com.renvezo.radiobox.player.MediaSession.KEY_RETRY_COUNT", attempt);
        else
            extras.remove("com.renvezo.radiobox.player.MediaSession.KEY_RETRY_COUNT");
        playbackState.setExtras(extras);

        session.setPlaybackState(playbackState.build());

        // Art is cleared before the callback fires, so the view sees the idle metadata in the same
        // update.
        if (updateView) {
            clearArtIfIdle(state);
            callback.onSessionChanged();
        }
    }

    public void setShuffle(boolean shuffle) {
    }

    /**
     * Keeps the last published state code and changes only position and update time. Nothing
     * happens if the controller has no state yet.
     */
    public void updatePosition(long position, long updateTime) {
        final PlaybackStateCompat playbackState = session.getController().getPlaybackState();
        if (playbackState != null) {
            this.playbackState.setState(playbackState.getState(), position, 1, updateTime);
            session.setPlaybackState(this.playbackState.build());
            callback.onSessionChanged();
        }
    }

    /**
     * A null list clears the session queue. Otherwise each station becomes a QueueItem whose id is
     * its station id.
     */
    public void publishQueue(final List<Station> stations, final int[] playlist) {
        if (stations == null) {
            session.setQueue(null);
            return;
        }

        final ArrayList<MediaSessionCompat.QueueItem> queue = new ArrayList<>(stations.size());
        for (final Station station : stations) {
            final MediaDescriptionCompat description = station.toMediaDescription(urls, playlist);
            queue.add(new MediaSessionCompat.QueueItem(description, station.id));
        }
        session.setQueue(queue);
    }

    /**
     * Worked example: if the queue size setting is 10 and the active id sits at index 12 of a
     * 25-entry playlist, the queue is cleared. If it sits at index 4, only the first 10 ids are
     * requested.
     */
    public void updateQueue(int activeStationId, final int[] playlist) {
        final int queueSize = settings.getInt("MEDIA_BROWSER_LIST_SIZE");
        final int index = ArrayUtils.indexOf(playlist, activeStationId);
        if (index < 0 || index >= queueSize) {
            if (queueTask != null)
                queueTask.cancel(true);
            publishQueue(null, null);
            return;
        }

        final int[] subPlaylist = playlist.length > queueSize ? Arrays.copyOf(playlist, queueSize) : playlist;
        boolean update = true;

        // A previous result is reused only if it lists exactly the same ids in the same order.
        // Otherwise the old task is cancelled and a new request is made.
        if (queueTask != null) {
            final List<Station> stations = ArrayUtils.getOrNull(queueTask);
            if (stations != null && stations.size() == subPlaylist.length) {
                update = false;

                for (int i = 0; i < subPlaylist.length; i++)
                    if (subPlaylist[i] != stations.get(i).id) {
                        update = true;
                        break;
                    }

                if (!update) {
                    publishQueue(stations, subPlaylist);
                    return;
                }
            }

            queueTask.cancel(true);
        }

        final String url = urls.buildStationsByIdUrl(subPlaylist);
        // If no URL can be built for the ids, an empty queue is published instead of a request.
        if (url == null) {
            publishQueue(null, null);
            return;
        }

        // The lambda captures subPlaylist, so the descriptions are built against the id list the
        // request was made for, even if the playlist changes before it returns.
        queueTask = ImageLoader.loadStations(url, handler, stations -> onQueueLoaded(subPlaylist, stations));
        executor.execute(queueTask);
    }

    private void onQueueLoaded(final int[] playlist, final List<Station> stations) {
        publishQueue(stations, playlist);
    }

    // Drops the track art once playback is no longer active
    public final void clearArtIfIdle(int state) {
        // Art is dropped only for paused, stopped, none or error states. Playing, buffering,
        // connecting and skipping keep the art, and nothing happens unless track art is pending.
        if (artPending && (state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_STOPPED || state == PlaybackStateCompat.STATE_NONE || state == PlaybackStateCompat.STATE_ERROR)) {
            artPending = false;
            setArtUri(null);
            setArt(null);
            session.setMetadata(metadataBuilder.build());
        }
    }

    // helper methods *****************************

    public static Bundle createExtras() {
        // These two well-known extras keep slots for the skip buttons even when
        // getAvailableActions leaves out skip actions, for example with fewer than two playlist
        // entries.
        final Bundle bundle = new Bundle(5);
        bundle.putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true);
        bundle.putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true);
        return bundle;
    }

    public static PlaybackStateCompat.Builder createPlaybackState(final Context context) {
        // The initial actions are computed for STATE_NONE with no station or playlist. That gives
        // only play-from-media-id, play-from-search and prepare-from-media-id.
        final PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions(PlaybackStateCompat.STATE_NONE, 0, null, false, 0));
        // The timer actions pass their durations in seconds, from 15 minutes to 2 hours. The last
        // action uses the bare prefix as its id and disables the timer.
        builder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(SessionCallback.timerAction(15 * 60), context.getString(R.string.timer) + ": " + context.getString(R.string.minutesLeft, 15), R.drawable.ic_timer_15).build());
        builder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(SessionCallback.timerAction(30 * 60), context.getString(R.string.timer) + ": " + context.getString(R.string.minutesLeft, 30), R.drawable.ic_timer_30).build());
        builder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(SessionCallback.timerAction(60 * 60), context.getString(R.string.timer) + ": " + context.getString(R.string.oneHour), R.drawable.ic_timer_1h).build());
        builder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(SessionCallback.timerAction(90 * 60), context.getString(R.string.timer) + ": " + context.getString(R.string.minutesLeft, 90), R.drawable.ic_timer_90).build());
        builder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(SessionCallback.timerAction(120 * 60), context.getString(R.string.timer) + ": " + context.getString(R.string.twoHours), R.drawable.ic_timer_2h).build());
        builder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(SessionCallback.timerActionPrefix(), context.getString(R.string.timer) + ": " + context.getString(R.string.disable), R.drawable.ic_timer_off).build());
        return builder;
    }

    /**
     * Worked example: PAUSED, station 5, a 3-entry playlist, canRate true and duration 0 give the
     * three base actions plus PLAY_PAUSE, SET_RATING, SKIP_TO_QUEUE_ITEM, NEXT, PREVIOUS, STOP,
     * PREPARE and PLAY. SEEK_TO is left out because the duration is 0.
     */
    public static long getAvailableActions(final int state, final int stationId, final int[] playlist, final boolean canRate, final long duration) {
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                | PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID;
        if (stationId > 0) {
            actions |= PlaybackStateCompat.ACTION_PLAY_PAUSE;
            if (canRate)
                actions |= PlaybackStateCompat.ACTION_SET_RATING;
        }
        if (playlist != null && playlist.length > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
            if (playlist.length > 1)
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        // Stop is offered in every state except none and stopped, including error and the
        // transitional states.
        if (state != PlaybackStateCompat.STATE_NONE && state != PlaybackStateCompat.STATE_STOPPED)
            actions |= PlaybackStateCompat.ACTION_STOP;

        switch (state) {
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_ERROR:
                // From an idle or error state, play is offered only if a station is known.
                if (stationId > 0)
                    actions |= PlaybackStateCompat.ACTION_PREPARE | PlaybackStateCompat.ACTION_PLAY;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                actions |= PlaybackStateCompat.ACTION_PREPARE | PlaybackStateCompat.ACTION_PLAY;
                if (duration > 0)
                    actions |= PlaybackStateCompat.ACTION_SEEK_TO;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
                actions |= PlaybackStateCompat.ACTION_PAUSE;
                if (duration > 0)
                    actions |= PlaybackStateCompat.ACTION_SEEK_TO;
                break;
            // Transitional states add nothing beyond the common actions computed above.
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                break;
            // An unknown state is logged but still gets the common actions.
            default:
                log(Log.WARN, "_getAvailableActions: Unexpected state " + state);
        }
        return actions;
    }

    public static void log(int level, String message) {
        Log.println(level, "MediaSession", message);
    }

    /**
     * This setter and the ones below only edit the builder. The caller must call
     * session.setMetadata to publish the change.
     */
    public final void setArt(Bitmap art) {
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, art);
    }

    public final void setArtUri(String uri) {
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, uri);
    }

    public final void setAlbumArt(Bitmap icon) {
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, icon);
    }

    public final void setIconUri(String uri) {
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, uri);
    }

    /**
     * The same heart rating is stored under both the user rating and rating keys.
     */
    public final void setRating(boolean favorite) {
        final RatingCompat rating = RatingCompat.newHeartRating(favorite);
        metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, rating);
        metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_RATING, rating);
    }

    public final void setTrackText(String title, String album, String artist, String artUri) {
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_COMPILATION, album);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, artist);
        setArtUri(artUri);
    }

    /**
     * Null removes the key, because sessionExtras is reused and a stale list would otherwise stay
     * published.
     */
    public final void putFavorites(int[] favorites) {
        if (favorites != null)
            sessionExtras.putIntArray("com.renvezo.radiobox.player.MediaSession.KEY_FAVORITES", favorites);
        else
            sessionExtras.remove("com.renvezo.radiobox.player.MediaSession.KEY_FAVORITES");
    }

    public final void putPlaylist(int[] playlist) {
        if (playlist != null)
            sessionExtras.putIntArray("com.renvezo.radiobox.player.MediaSession.KEY_PLAYLIST", playlist);
        else
            sessionExtras.remove("com.renvezo.radiobox.player.MediaSession.KEY_PLAYLIST");
    }

    /**
     * A stop time of zero or less removes the key, so a cancelled timer disappears from the
     * extras.
     */
    public final void putTimerStop(long timerStopTime) {
        if (timerStopTime > 0)
            sessionExtras.putLong("com.renvezo.radiobox.player.MediaSession.KEY_TIMER_STOP_TIME", timerStopTime);
        else
            sessionExtras.remove("com.renvezo.radiobox.player.MediaSession.KEY_TIMER_STOP_TIME");
    }

    /**
     * For a URI that matches the existing task, artPending is set again. The cached bitmap is
     * applied now, or the task's done handler applies it later if the task is still running.
     */
    public final void loadArt(String uri) {
        if (artTask != null) {
            if (TextUtils.equals(uri, lastArtUri)) {
                artPending = true;
                setArt(ArrayUtils.getOrNull(artTask));
                return;
            }

            artTask.cancel(true);
        }

        // The previous track's bitmap is cleared before any new download, so the old art is not
        // shown with new track text.
        setArt(null);

        // For an empty URI no task starts, and lastArtUri keeps its previous value.
        if (TextUtils.isEmpty(uri))
            return;

        artPending = true;
        lastArtUri = uri;
        artTask = new FutureTask<Bitmap>(() -> fetchBitmap(uri)) {
            private void applyArt(Bitmap bitmap) {
                // A result that finishes after art was dropped or a new station was set finds
                // artPending false and is ignored.
                if (artPending) {
                    setArt(bitmap);
                    session.setMetadata(metadataBuilder.build());
                    callback.onSessionChanged();
                }
            }

            @Override
            public void done() {
                // done also runs after cancel. The interrupt check and the null result check keep
                // cancelled or failed downloads from posting anything.
                super.done();

                if (Thread.currentThread().isInterrupted())
                    return;

                final Bitmap bitmap = ArrayUtils.getOrNull(this);
                if (bitmap == null)
                    return;

                // The bitmap is posted to the handler so the builder and the session are touched
                // only on the handler's thread.
                handler.post(() -> applyArt(bitmap));
            }
        };
        executor.execute(artTask);
    }

    /**
     * Follows the same reuse, cancel and post pattern as loadArt. applyIcon has no pending flag
     * and always publishes the logo it receives.
     */
    public final void loadIcon(String key) {
        if (iconTask != null) {
            if (TextUtils.equals(key, lastIconKey)) {
                setAlbumArt(ArrayUtils.getOrNull(iconTask));
                return;
            }

            iconTask.cancel(true);
        }

        setAlbumArt(null);

        if (TextUtils.isEmpty(key))
            return;

        lastIconKey = key;
        // The key is passed directly to fetchIcon. With an empty key, album art stays null and no
        // task is started.
        iconTask = new FutureTask<Bitmap>(() -> fetchIcon(key)) {
            private void applyIcon(Bitmap bitmap) {
                setAlbumArt(bitmap);
                session.setMetadata(metadataBuilder.build());
                callback.onSessionChanged();
            }

            @Override
            public void done() {
                super.done();

                if (Thread.currentThread().isInterrupted())
                    return;

                final Bitmap bitmap = ArrayUtils.getOrNull(this);
                if (bitmap == null)
                    return;

                handler.post(() -> applyIcon(bitmap));
            }
        };
        executor.execute(iconTask);
    }
}

/*
 * Plays a stream URL on a remote media route through RemotePlaybackClient and reports progress to
 * a Player.Listener as Player.State values. load() ends any earlier client and builds a new one
 * for the URL. createPlayer first starts a remote session when the route supports session
 * management and then sends the item; otherwise it sends the item directly. Route status reaches
 * this object in two ways, as the client's status callback and as each play result, and both feed
 * item states into handleItemStatus. The player field holds the current client or null, and
 * stop(), play() and the session-status handler keep it current so that play() can rebuild from
 * the saved url.
 */
package app.playback;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import com.renvezo.radiobox.R;

import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;
import androidx.mediarouter.media.RemotePlaybackClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class RemotePlayer extends RemotePlaybackClient.StatusCallback implements Player {
    public final Context context;
    public final MediaRouter.RouteInfo route;
    public final MediaMetadataCompat metadata;
    public final String mimeType;

    /**
     * The current client. It is null before load, after stop, after a session stops being active,
     * and when the route lacks remote playback.
     */
    public RemotePlaybackClient player;
    /**
     * Must be set before load for createPlayer's errors to reach it; every notification checks it
     * for null first.
     */
    public Player.Listener listener;
    /**
     * The last URL passed to load. play() reuses it when no live session is left.
     */
    public String url;

    public static void logMessage(int priority, String msg) {
        // Every message also goes to Crashlytics as a breadcrumb, prefixed with the numeric
        // priority.
        Log.println(priority, "MediaRouterPayerImpl", msg);
        FirebaseCrashlytics.getInstance().log("[" + priority + "] [MediaRouterPayerImpl] " + msg);
    }

    public static void logDebug(int priority, String msg) {
        logMessage(priority, msg);
    }

    /**
     * Registered as each client's message listener; messages are only logged.
     */
    public static void onMessageReceived(String message, Bundle extra) {
        logMessage(Log.VERBOSE, "onMessageReceived: " + message + "; " + extra);
    }

    public RemotePlayer(Context context, MediaRouter.RouteInfo route, MediaMetadataCompat metadata, String mimeType) {
        this.context = context;
        this.route = route;
        this.metadata = metadata;
        this.mimeType = mimeType;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The previous session is ended and released before a new one is made. url is kept so
     * play() can rebuild the session.
     */
    @Override
    public void load(String url) {
        // The old client is ended and released first, so that this player drives one client at a
        // time.
        stop();
        this.url = url;
        player = createPlayer(url);
    }

    @Override
    public void onItemStatusChanged(Bundle extra, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
        super.onItemStatusChanged(extra, sessionId, sessionStatus, itemId, itemStatus);
        logMessage(Log.VERBOSE, "onItemStatusChanged: " + sessionId + "; sessionStatus " + sessionStatus + "; itemId " + itemId + "; itemStatus " + itemStatus);

        // Pushed item status uses the same state mapping as the result of play.
        handleItemStatus(itemStatus);
    }

    @Override
    public void onSessionStatusChanged(Bundle extra, String sessionId, MediaSessionStatus sessionStatus) {
        super.onSessionStatusChanged(extra, sessionId, sessionStatus);
        logMessage(Log.VERBOSE, "onSessionStatusChanged: " + sessionId + "; sessionStatus " + sessionStatus);

        // any session state other than 0 (active) ends playback
        if (sessionStatus.getSessionState() != MediaSessionStatus.SESSION_STATE_ACTIVE) {
            // Clearing player makes the next play() build a fresh client from url instead of
            // trying to resume.
            if (player != null) {
                player.release();
                player = null;
            }
            if (listener != null)
                listener.onStateChanged(State.STOPPED, 0L, 0L);
        }
    }

    public final RemotePlaybackClient createPlayer(final String url) {
        final RemotePlaybackClient session = new RemotePlaybackClient(context, route);
        // If the route lacks remote playback, the listener gets ERROR, the client is released and
        // null is returned, so player stays null after load.
        if (!session.isRemotePlaybackSupported()) {
            logMessage(Log.VERBOSE, "_createPlayer: does not support remote playback");
            if (listener != null)
                listener.onStateChanged(State.ERROR, 0L, 0L);
            session.release();
            return null;
        }
        // Registering this object sends the client's session and item status changes to
        // onSessionStatusChanged and onItemStatusChanged.
        session.setStatusCallback(this);
        session.setOnMessageReceivedListener(RemotePlayer::onMessageReceived);
        if (session.isSessionManagementSupported()) {
            logMessage(Log.VERBOSE, "_createPlayer.startSession");
            // The item is sent only after the session has started. If the start fails, the
            // listener gets ERROR and nothing plays, though the client has already been returned
            // and stored.
            session.startSession(null, new RemotePlaybackClient.SessionActionCallback() {
                @Override
                public void onError(String error, int code, Bundle debug) {
                    super.onError(error, code, debug);
                    logDebug(Log.VERBOSE, "startSession.onError: " + error + "; code " + code);
                    if (getCallback(RemotePlayer.this) != null)
                        getCallback(RemotePlayer.this).onStateChanged(State.ERROR, 0L, 0L);
                }

                @Override
                public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
                    super.onResult(data, sessionId, sessionStatus);
                    logDebug(Log.VERBOSE, "startSession.onResult: " + sessionId + "; sessionStatus " + sessionStatus);
                    // The anonymous callback reaches the outer instance through the static
                    // forwarders below, passing RemotePlayer.this.
                    playWithPlayer(RemotePlayer.this, session, url, getMimeType(RemotePlayer.this));
                }
            });
        } else {
            // Without session management the item is sent at once on the new client.
            playItem(session, url, mimeType);
        }
        return session;
    }

    public static Listener getCallback(RemotePlayer remotePlayer) {
        return remotePlayer.listener;
    }

    public static void dispatchItemStatus(RemotePlayer remotePlayer, MediaItemStatus mediaItemStatus) {
        remotePlayer.handleItemStatus(mediaItemStatus);
    }

    public static String getMimeType(RemotePlayer remotePlayer) {
        return remotePlayer.mimeType;
    }

    public static void playWithPlayer(RemotePlayer remotePlayer, RemotePlaybackClient session, String url, String mimeType) {
        remotePlayer.playItem(session, url, mimeType);
    }

    /**
     * Maps a route item state to a Player.State and passes along the reported position and
     * duration. For example, BUFFERING at position 5000 of 180000 reaches the listener as LOADING,
     * 5000, 180000.
     */
    public final void handleItemStatus(final MediaItemStatus itemStatus) {
        long position = itemStatus.getContentPosition();
        long duration = itemStatus.getContentDuration();

        switch (itemStatus.getPlaybackState()) {
            case MediaItemStatus.PLAYBACK_STATE_PENDING:
                if (listener != null)
                    listener.onStateChanged(State.CONNECTING, position, duration);
                break;
            case MediaItemStatus.PLAYBACK_STATE_PLAYING:
                if (listener != null)
                    listener.onStateChanged(State.PLAYING, position, duration);
                break;
            case MediaItemStatus.PLAYBACK_STATE_PAUSED:
                if (listener != null)
                    listener.onStateChanged(State.PAUSED, position, duration);
                break;
            case MediaItemStatus.PLAYBACK_STATE_BUFFERING:
                if (listener != null)
                    listener.onStateChanged(State.LOADING, position, duration);
                break;
            case MediaItemStatus.PLAYBACK_STATE_FINISHED:
                if (listener != null)
                    listener.onStateChanged(State.ENDED, position, duration);
                break;
            case MediaItemStatus.PLAYBACK_STATE_CANCELED:
                if (listener != null)
                    listener.onStateChanged(State.STOPPED, position, duration);
                break;
            // Invalidated and error both become ERROR with zero position and duration, and the
            // reported values are dropped.
            case MediaItemStatus.PLAYBACK_STATE_INVALIDATED:
            case MediaItemStatus.PLAYBACK_STATE_ERROR:
                if (listener != null)
                    listener.onStateChanged(State.ERROR, 0L, 0L);
                break;
            default:
                // Unrecognised states notify no listener.
                logMessage(Log.INFO, "_onStateChanged: unknown state: " + itemStatus.getPlaybackState());
                break;
        }
    }

    public final void playItem(RemotePlaybackClient session, String url, String mimeType) {
        Bundle data;
        // Station keeps its title under ARTIST, its subtitle under ALBUM and its description under
        // ALBUM_ARTIST. This maps them back to display keys and uses the app title as the album.
        if (metadata != null) {
            data = new Bundle();
            data.putString("android.media.metadata.ALBUM_TITLE", context.getString(R.string.appTitle));
            data.putString("android.media.metadata.TITLE", metadata.getString("android.media.metadata.ARTIST"));
            data.putString("android.media.metadata.ARTIST", metadata.getString("android.media.metadata.ALBUM"));
            data.putString("android.media.metadata.ALBUM_ARTIST", metadata.getString("android.media.metadata.ALBUM_ARTIST"));
            data.putString("android.media.metadata.ARTWORK_URI", metadata.getString("android.media.metadata.DISPLAY_ICON_URI"));
            // Narrowed to int for the bundle; metadata without a track number gives 0.
            data.putInt("android.media.metadata.TRACK_NUMBER", (int) metadata.getLong("android.media.metadata.TRACK_NUMBER"));
        } else
            data = null;

        // Starts at position 0 with no extras. A result feeds its item status through
        // handleItemStatus, and an error becomes ERROR.
        session.play(Uri.parse(url), mimeType, data, 0, null, new RemotePlaybackClient.ItemActionCallback() {
            @Override
            public void onError(String error, int code, Bundle data) {
                super.onError(error, code, data);
                logDebug(Log.VERBOSE, "play.onError: " + error + "; code " + code);
                if (getCallback(RemotePlayer.this) != null)
                    getCallback(RemotePlayer.this).onStateChanged(State.ERROR, 0L, 0L);
            }

            @Override
            public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus, String itemId, MediaItemStatus itemStatus) {
                super.onResult(data, sessionId, sessionStatus, itemId, itemStatus);
                logDebug(Log.VERBOSE, "play.onResult: " + sessionId + "; sessionStatus " + sessionStatus + "; itemId " + itemId + "; itemStatus " + itemStatus);
                dispatchItemStatus(RemotePlayer.this, itemStatus);
            }
        });
    }

    /**
     * A live session is resumed. Otherwise the session is rebuilt from the last loaded url.
     */
    @Override
    public void play() {
        // A session is resumed only while the client still holds one. A successful result notifies
        // no listener.
        if (player != null && player.hasSession()) {
            player.resume(null, new RemotePlaybackClient.SessionActionCallback() {
                @Override
                public void onError(String error, int code, Bundle debug) {
                    super.onError(error, code, debug);
                    logDebug(Log.VERBOSE, "resume.onError: " + error + "; code " + code);
                    if (getCallback(RemotePlayer.this) != null)
                        getCallback(RemotePlayer.this).onStateChanged(State.ERROR, 0L, 0L);
                }

                @Override
                public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
                    super.onResult(data, sessionId, sessionStatus);
                    logDebug(Log.VERBOSE, "resume.onResult: " + sessionId + "; sessionStatus " + sessionStatus);
                }
            });
        } else {
            // Follows the same steps as load() but reuses the saved url.
            stop();
            player = createPlayer(url);
        }
    }

    @Override
    public void pause() {
        // Before load or after stop there is nothing to pause.
        if (player == null)
            return;
        // With no remote session to pause, the client is torn down and the listener is told
        // STOPPED, so a later play() rebuilds it.
        if (!player.hasSession()) {
            stop();
            if (listener != null)
                listener.onStateChanged(State.STOPPED, 0L, 0L);
        } else
            player.pause(null, new RemotePlaybackClient.SessionActionCallback() {
                @Override
                public void onError(String error, int code, Bundle debug) {
                    super.onError(error, code, debug);
                    logDebug(Log.VERBOSE, "pause.onError: " + error + "; code " + code);
                    if (getCallback(RemotePlayer.this) != null)
                        getCallback(RemotePlayer.this).onStateChanged(State.ERROR, 0L, 0L);
                }

                @Override
                public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
                    super.onResult(data, sessionId, sessionStatus);
                    logDebug(Log.VERBOSE, "pause.onResult: " + sessionId + "; sessionStatus " + sessionStatus);
                }
            });
    }

    @Override
    public void stop() {
        if (player == null)
            return;
        // The remote session end is requested, and its outcome is only logged, never passed to the
        // listener.
        if (player.hasSession())
            player.endSession(null, new RemotePlaybackClient.SessionActionCallback() {
                @Override
                public void onError(String error, int code, Bundle debug) {
                    super.onError(error, code, debug);
                    logDebug(Log.VERBOSE, "endSession.onError: " + error + "; code " + code);
                }

                @Override
                public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
                    super.onResult(data, sessionId, sessionStatus);
                    logDebug(Log.VERBOSE, "endSession.onResult: " + sessionId + "; sessionStatus " + sessionStatus);
                }
            });
        // The client is released and cleared right after the request, whatever its result; the
        // next play() or load() builds a new one.
        player.release();
        player = null;
    }

    @Override
    public void seek(long position) {

    }

    @Override
    public void setVolume(float value) {

    }
}

/*
 * Turns player callbacks into playback-state updates on PlayerControls, and on pause or stop also
 * halts background tasks and drops the Wi-Fi and wake locks held through ServiceManager. Each
 * state change first pushes the position and duration, then dispatches to one handler per State.
 * The PlayerControls reference is injected after construction with setPlayer and must be set
 * before the first callback arrives, because every callback dereferences it.
 */
package app.playback;

import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.renvezo.radiobox.R;

/**
 * Слушает события аудиоплеера и передаёт их плееру, менеджеру сервиса и фоновым задачам.
 */
public class PlayerEventListener implements Player.Listener {
    public final Context context;

    /**
     * Mutable so the listener and the controls can be wired together after both exist; null until
     * setPlayer is called.
     */
    public PlayerControls player;

    public final ServiceManager lockManager;
    public final BackgroundTaskManager backgroundTasks;

    public static void log(int priority, String msg) {
        Log.println(priority, "PlayerEventListener", msg);
    }

    public PlayerEventListener(Context context, BackgroundTaskManager backgroundTasks, ServiceManager lockManager) {
        this.context = context;

        this.backgroundTasks = backgroundTasks;
        this.lockManager = lockManager;
    }

    public void setPlayer(PlayerControls player) {
        this.player = player;
    }

    @Override
    public void onLoadRetry(int repeatCount) {
        log(Log.VERBOSE, "onLoadRetry: " + repeatCount);
        player.notifyBuffering(repeatCount);
    }

    @Override
    public void onStateChanged(Player.State state, long positionMs, long durationMs) {
        log(Log.VERBOSE, "onStateChanged: " + state.name() + "; seek: " + positionMs + "; " + durationMs);
        // Position is recorded before the switch, so it is updated for every state, including the
        // ones whose handler releases resources.
        player.setPosition(positionMs, durationMs);
        switch (state) {
            case CONNECTING:
                onConnecting();
                break;
            case ENDED:
                onEnded();
                break;
            case ERROR:
                onError();
                break;
            case LOADING:
                onLoading();
                break;
            case PAUSED:
                onPaused();
                break;
            case PLAYING:
                onPlaying();
                break;
            case STOPPED:
                onStopped();
                break;
        }
    }

    @Override
    public void onSeek(long positionMs, long durationMs) {
        log(Log.VERBOSE, "onSeek: seek: " + positionMs + "; " + durationMs);
        player.updatePosition(positionMs, durationMs);
    }

    public final void onConnecting() {
        player.notifyState(PlaybackStateCompat.STATE_CONNECTING);
    }

    public final void onEnded() {
        // Resources are released before the state is reported; onError follows the same order.
        player.releaseResources();
        player.notifyState(PlaybackStateCompat.STATE_NONE);
    }

    public final void onError() {
        player.releaseResources();
        player.notifyError(PlaybackStateCompat.ERROR_CODE_APP_ERROR, context.getString(R.string.stateError));
    }

    public final void onLoading() {
        player.notifyState(PlaybackStateCompat.STATE_BUFFERING);
    }

    public final void onPaused() {
        // Paused and stopped share the same teardown: background tasks stop and both locks are
        // released, and ServiceManager's release methods return early when a lock was never
        // created.
        backgroundTasks.stop();
        lockManager.releaseWifiLock();
        lockManager.releaseWakeLock();

        player.notifyState(PlaybackStateCompat.STATE_PAUSED);
    }

    public final void onPlaying() {
        int lastStationId = player.getLastStationId();
        // Station ids count as valid only when positive, so an id of 0 or below plays without
        // starting background tasks.
        if (lastStationId > 0) {
            backgroundTasks.start(lastStationId);
        }

        player.notifyState(PlaybackStateCompat.STATE_PLAYING);
    }

    public final void onStopped() {
        backgroundTasks.stop();
        lockManager.releaseWifiLock();
        lockManager.releaseWakeLock();

        player.notifyState(PlaybackStateCompat.STATE_STOPPED);
    }
}

/*
 * Stand-in for a cast receiver device, which can't be had: a plain androidx.mediarouter
 * MediaRouteProvider publishing one route ("Stand-in receiver", id ROUTE_ID) of playback type
 * remote, with the control category MediaControlIntent.CATEGORY_REMOTE_PLAYBACK and the actions
 * that RemotePlaybackClient looks for. Its RouteController answers the requests the client sends
 * through RouteInfo.sendControlRequest (start / get status of / end a session; play, seek, get
 * status, pause, resume, stop an item) and keeps what a receiver would: the session, the item with
 * its uri, MIME type and metadata, and its playback state, for a test to read. Status changes are
 * sent through the status-update PendingIntents the client puts in its requests (mediarouter 1.8.1
 * makes them FLAG_IMMUTABLE, so the status extras are dropped on the way, as on a device; the
 * client then sees only the statuses in the answers to its requests). Nothing is played:
 * an item is PLAYING as soon as it is received. A test or the start harness registers it with
 * MediaRouter.getInstance(ctx).addProvider(new StandInRouteProvider(ctx)).
 */
package cast;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import java.util.ArrayList;
import java.util.List;

public class StandInRouteProvider extends MediaRouteProvider {
    public static final String ROUTE_ID = "stand-in-receiver";

    /** Actions of the requests received, in order. */
    public final List<String> requests = new ArrayList<>();
    public boolean selected;
    public String sessionId;
    public int sessionState = MediaSessionStatus.SESSION_STATE_ENDED;
    public String itemId;
    public Uri uri;
    public String mimeType;
    public Bundle metadata;
    public long position;
    public int playbackState = MediaItemStatus.PLAYBACK_STATE_CANCELED;
    PendingIntent sessionReceiver, itemReceiver;
    int lastId;

    public StandInRouteProvider(Context context) {
        super(context);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        for (String action : new String[] {MediaControlIntent.ACTION_PLAY, MediaControlIntent.ACTION_SEEK,
                MediaControlIntent.ACTION_GET_STATUS, MediaControlIntent.ACTION_PAUSE, MediaControlIntent.ACTION_RESUME,
                MediaControlIntent.ACTION_STOP, MediaControlIntent.ACTION_START_SESSION,
                MediaControlIntent.ACTION_GET_SESSION_STATUS, MediaControlIntent.ACTION_END_SESSION})
            filter.addAction(action);
        setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder(ROUTE_ID, "Stand-in receiver")
                        .addControlFilter(filter)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED)
                        .setEnabled(true)
                        .build())
                .build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        return ROUTE_ID.equals(routeId) ? new Controller() : null;
    }

    void setPlaybackState(int state) {
        playbackState = state;
        send(itemReceiver, true);
    }

    void startSession(Intent request) {
        endSession();
        sessionId = String.valueOf(++lastId);
        sessionState = MediaSessionStatus.SESSION_STATE_ACTIVE;
        sessionReceiver = request.getParcelableExtra(MediaControlIntent.EXTRA_SESSION_STATUS_UPDATE_RECEIVER);
    }

    void endSession() {
        if (sessionState != MediaSessionStatus.SESSION_STATE_ACTIVE)
            return;
        if (itemId != null && playbackState != MediaItemStatus.PLAYBACK_STATE_CANCELED)
            setPlaybackState(MediaItemStatus.PLAYBACK_STATE_CANCELED);
        sessionState = MediaSessionStatus.SESSION_STATE_ENDED;
        send(sessionReceiver, false);
    }

    Bundle status(boolean item) {
        Bundle data = new Bundle();
        data.putString(MediaControlIntent.EXTRA_SESSION_ID, sessionId);
        data.putBundle(MediaControlIntent.EXTRA_SESSION_STATUS, new MediaSessionStatus.Builder(sessionState).build().asBundle());
        if (item) {
            data.putString(MediaControlIntent.EXTRA_ITEM_ID, itemId);
            data.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, new MediaItemStatus.Builder(playbackState)
                    .setContentPosition(position).setContentDuration(-1).build().asBundle());
        }
        return data;
    }

    void send(PendingIntent receiver, boolean item) {
        if (receiver == null)
            return;
        try {
            receiver.send(getContext(), 0, new Intent().putExtras(status(item)));
        } catch (PendingIntent.CanceledException e) {
            if (receiver == itemReceiver) itemReceiver = null; else sessionReceiver = null;
        }
    }

    class Controller extends RouteController {
        @Override
        public void onSelect() {
            selected = true;
        }

        /** A sender that stops casting or changes route ends its session; a dropped connection leaves it playing. */
        @Override
        public void onUnselect(int reason) {
            selected = false;
            if (reason != MediaRouter.UNSELECT_REASON_DISCONNECTED)
                endSession();
        }

        @Override
        public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
            if (!intent.hasCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK))
                return false;
            String action = intent.getAction();
            String session = intent.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID);
            requests.add(action);
            if (MediaControlIntent.ACTION_START_SESSION.equals(action)
                    || MediaControlIntent.ACTION_PLAY.equals(action) && session == null) {
                startSession(intent);
                session = sessionId;
            }
            if (session == null || !session.equals(sessionId) || sessionState != MediaSessionStatus.SESSION_STATE_ACTIVE)
                return error(callback, "no such session: " + session, MediaControlIntent.ERROR_INVALID_SESSION_ID);

            boolean item = false;
            switch (action) {
                case MediaControlIntent.ACTION_PLAY:
                    itemId = String.valueOf(++lastId);
                    uri = intent.getData();
                    mimeType = intent.getType();
                    metadata = intent.getBundleExtra(MediaControlIntent.EXTRA_ITEM_METADATA);
                    position = intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0);
                    itemReceiver = intent.getParcelableExtra(MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER);
                    playbackState = MediaItemStatus.PLAYBACK_STATE_PLAYING;
                    item = true;
                    break;
                case MediaControlIntent.ACTION_SEEK:
                case MediaControlIntent.ACTION_GET_STATUS:
                    if (itemId == null || !itemId.equals(intent.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID)))
                        return error(callback, "no such item", MediaControlIntent.ERROR_INVALID_ITEM_ID);
                    position = intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, position);
                    item = true;
                    break;
                case MediaControlIntent.ACTION_PAUSE:
                case MediaControlIntent.ACTION_RESUME:
                case MediaControlIntent.ACTION_STOP:
                    if (itemId != null && playbackState != MediaItemStatus.PLAYBACK_STATE_CANCELED)
                        setPlaybackState(MediaControlIntent.ACTION_STOP.equals(action) ? MediaItemStatus.PLAYBACK_STATE_CANCELED
                                : MediaControlIntent.ACTION_PAUSE.equals(action) ? MediaItemStatus.PLAYBACK_STATE_PAUSED
                                : MediaItemStatus.PLAYBACK_STATE_PLAYING);
                    break;
                case MediaControlIntent.ACTION_END_SESSION:
                    endSession();
                    break;
                case MediaControlIntent.ACTION_START_SESSION:
                case MediaControlIntent.ACTION_GET_SESSION_STATUS:
                    break;
                default:
                    return false;
            }
            if (callback != null)
                callback.onResult(status(item));
            return true;
        }

        boolean error(MediaRouter.ControlRequestCallback callback, String message, int code) {
            Bundle data = new Bundle();
            data.putInt(MediaControlIntent.EXTRA_ERROR_CODE, code);
            if (callback != null)
                callback.onError(message, data);
            return true;
        }
    }
}

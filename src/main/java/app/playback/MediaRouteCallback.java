/*
 * Tracks which media route is selected so that playback can move between the device and a remote
 * route. The constructor attaches the media session to the shared MediaRouter and builds a
 * selector for remote-playback routes. start() registers this object as the router's callback and
 * seeds selectedRoute, stop() unregisters it, and the started flag makes repeat calls to either
 * one do nothing. onRouteUnselected records whether the session was playing, and onRouteSelected
 * reads that flag to ask playerControls to replay the current item when the switch involves a
 * remote route. getRemoteRoute exposes the selected route only when it can take remote playback.
 */
package app.playback;

import android.content.Context;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

public class MediaRouteCallback extends MediaRouter.Callback
{
    public final MediaRouter router;
    public final MediaRouteSelector selector;
    public final MediaControllerCompat controller;
    /**
     * Receives replayCurrent() from onRouteSelected, so it must be set before a playing route
     * switch.
     */
    public PlayerControls playerControls;

    /**
     * Guards start and stop so the router callback is added at most once and removed only if it
     * was added.
     */
    public boolean started;
    /**
     * Written only in onRouteUnselected, from the session's allowed actions, and read by
     * onRouteSelected.
     */
    public boolean playing;
    /**
     * Seeded by start() and replaced in onRouteSelected, so while a new selection is being handled
     * it still holds the previous route.
     */
    public MediaRouter.RouteInfo selectedRoute;

    public static void log(int priority, String msg)
    {
        Log.println(priority, "MediaRouterManager", msg);
    }

    public MediaRouteCallback(Context context, MediaSessionCompat mediaSession)
    {
        controller = mediaSession.getController();

        router = MediaRouter.getInstance(context);
        router.setMediaSessionCompat(mediaSession);

        // Only routes that support the remote-playback category match this selector, which start()
        // registers with.
        selector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();
    }

    @Override
    public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo info) {
        super.onProviderAdded(router, info);
        log(Log.VERBOSE, "onProviderAdded: " + info.getPackageName() + "; " + info.getRoutes().size());
    }

    @Override
    public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo info) {
        super.onProviderChanged(router, info);
    }

    @Override
    public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo info) {
        super.onProviderRemoved(router, info);
        log(Log.VERBOSE, "onProviderRemoved: " + info.getPackageName() + "; " + info.getRoutes().size());
    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
        super.onRouteAdded(router, info);
        log(Log.VERBOSE, "onRouteAdded: " + info.getName());
    }

    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
        super.onRouteChanged(router, info);
    }

    @Override
    public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
        super.onRoutePresentationDisplayChanged(router, info);
        log(Log.VERBOSE, "onRoutePresentationDisplayChanged: " + info.getName());
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
        super.onRouteRemoved(router, info);
        log(Log.VERBOSE, "onRouteRemoved: " + info.getName());
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info, int reason, MediaRouter.RouteInfo selectedRoute) {
        super.onRouteSelected(router, info, reason, selectedRoute);
        // playback type: 0 = local, 1 = remote
        int type = info.getPlaybackType();
        // True if either the new route or the previous one is remote. For example, local to remote
        // and remote to local both restart, while local to local does not.
        boolean needRestart = type == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE ||
                this.selectedRoute != null && this.selectedRoute.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE;
        log(Log.DEBUG, "onRouteSelected: " + info.getName() + "; type " +
                (type == MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL
                        ? "local"
                        : type == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE
                        ? "remote"
                        : "unknown(" + type + ")") +
                "; needRestart " + needRestart);
        // This is stored only after needRestart is computed, because needRestart reads the
        // previous route from this field.
        this.selectedRoute = info;

        // playerControls must be set through setListener before a route change happens while playing.
        if (this.playing && needRestart)
            playerControls.replayCurrent();
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info, int reason) {
        super.onRouteUnselected(router, info, reason);
        log(Log.VERBOSE, "onRouteUnselected: " + info.getName() + "; reason " + reason);

        if (controller != null) {
            PlaybackStateCompat state = controller.getPlaybackState();
            // A missing playback state counts as no actions, which leaves playing false.
            long actions = state != null ? state.getActions() : 0;
            // An offered pause action is taken to mean playback was running at the moment the
            // route was dropped.
            playing = (actions & PlaybackStateCompat.ACTION_PAUSE) != 0;
        }
    }

    @Override
    public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo info) {
        super.onRouteVolumeChanged(router, info);
    }

    /**
     * Returns the selected route only when it is enabled and accepts remote-playback control;
     * otherwise it returns null.
     */
    public MediaRouter.RouteInfo getRemoteRoute()
    {
        if (selectedRoute == null)
            return null;
        if (!selectedRoute.isEnabled())
            return null;
        if (!selectedRoute.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK))
            return null;

        return selectedRoute;
    }

    public void setListener(PlayerControls playerControls)
    {
        this.playerControls = playerControls;
    }

    public void start()
    {
        // A second start() would register the same callback again, so it is ignored.
        if (started) return;

        started = true;
        // flag 2: unfiltered events
        router.addCallback(selector, this, MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS);
        // Reads the current selection right away, so getRemoteRoute and needRestart have a route
        // before any selection event arrives.
        selectedRoute = router.getSelectedRoute();
        log(Log.VERBOSE, "start: " + selectedRoute.getName());
    }

    public void stop()
    {
        if (!started) return;

        started = false;
        log(Log.VERBOSE, "stop");
        // After this no route events arrive; selectedRoute and playing keep their last values.
        router.removeCallback(this);
    }
}

package app.playback;

import android.content.Context;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import u3.m_2;
import u3.n_2;

/**
 * Watches media routes. Playback is restarted when the selection moves to or from a remote route.
 */
public class MediaRouteCallback extends n_2.a_2
{
    public final n_2 router;
    public final m_2 selector;
    public final MediaControllerCompat controller;
    public PlayerControls listener;

    public boolean started;
    public boolean playing;
    public n_2.g_2 selectedRoute;

    public static void log(int priority, String msg)
    {
        Log.println(priority, "MediaRouterManager", msg);
    }

    public MediaRouteCallback(Context context, MediaSessionCompat mediaSession)
    {
        controller = mediaSession.b();

        router = n_2.h(context);
        router.s(mediaSession);

        selector = new m_2.a_2()
                .b("android.media.intent.category.REMOTE_PLAYBACK")
                .d();
    }

    @Override
    public void a(n_2 router, n_2.f_2 info) {
        super.a(router, info);
        log(Log.VERBOSE, "onProviderAdded: " + info.d() + "; " + info.f().size());
    }

    @Override
    public void b(n_2 router, n_2.f_2 info) {
        super.b(router, info);
    }

    @Override
    public void c(n_2 router, n_2.f_2 info) {
        super.c(router, info);
        log(Log.VERBOSE, "onProviderRemoved: " + info.d() + "; " + info.f().size());
    }

    @Override
    public void d(n_2 router, n_2.g_2 info) {
        super.d(router, info);
        log(Log.VERBOSE, "onRouteAdded: " + info.m());
    }

    @Override
    public void e(n_2 router, n_2.g_2 info) {
        super.e(router, info);
    }

    @Override
    public void f(n_2 router, n_2.g_2 info) {
        super.f(router, info);
        log(Log.VERBOSE, "onRoutePresentationDisplayChanged: " + info.m());
    }

    @Override
    public void g(n_2 router, n_2.g_2 info) {
        super.g(router, info);
        log(Log.VERBOSE, "onRouteRemoved: " + info.m());
    }

    /**
     * Playback type 1 on either the new route or the previously selected one forces a restart. A
     * switch between local routes keeps playback running.
     */
    @Override
    public void j(n_2 router, n_2.g_2 info, int reason, n_2.g_2 selectedRoute) {
        super.j(router, info, reason, selectedRoute);
        // playback type: 0 = local, 1 = remote
        int type = info.o();
        boolean needRestart = type == 1 ||
                this.selectedRoute != null && this.selectedRoute.o() == 1;
        log(Log.DEBUG, "onRouteSelected: " + info.m() + "; type " +
                (type == 0
                        ? "local"
                        : type == 1
                        ? "remote"
                        : "unknown(" + type + ")") +
                "; needRestart " + needRestart);
        // This must come after needRestart is computed, because that check reads the previous
        // route.
        this.selectedRoute = info;

        // listener must be set through setListener before a route change happens while playing.
        if (this.playing && needRestart)
            listener.replayCurrent();
    }

    @Override
    public void l(n_2 router, n_2.g_2 info, int reason) {
        super.l(router, info, reason);
        log(Log.VERBOSE, "onRouteUnselected: " + info.m() + "; reason " + reason);

        // On unselect, playing is set from whether pause is an available action. A null state
        // counts as not playing. The following selection uses this flag.
        if (controller != null) {
            PlaybackStateCompat state = controller.d();
            long actions = state != null ? state.b() : 0;
            playing = (actions & PlaybackStateCompat.ACTION_PAUSE) != 0;
        }
    }

    @Override
    public void m(n_2 router, n_2.g_2 info) {
        super.m(router, info);
    }

    /**
     * Returns the selected route only when it passes both checks and supports the remote playback
     * category. Otherwise returns null.
     */
    public n_2.g_2 getRemoteRoute()
    {
        if (selectedRoute == null)
            return null;
        if (!selectedRoute.x())
            return null;
        if (!selectedRoute.L("android.media.intent.category.REMOTE_PLAYBACK"))
            return null;

        return selectedRoute;
    }

    public void setListener(PlayerControls playerMgr)
    {
        listener = playerMgr;
    }

    /**
     * start and stop are guarded by started, so repeated calls do nothing.
     */
    public void start()
    {
        if (started) return;

        started = true;
        // flag 2: unfiltered events
        router.b(selector, this, 2);
        selectedRoute = router.l();
        log(Log.VERBOSE, "start: " + selectedRoute.m());
    }

    public void stop()
    {
        if (!started) return;

        started = false;
        log(Log.VERBOSE, "stop");
        router.q(this);
    }
}

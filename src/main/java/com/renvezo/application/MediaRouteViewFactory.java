package com.renvezo.application;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.app.j_2;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import u3.m_2;
import u3.n_2;

public class MediaRouteViewFactory extends PlatformViewFactory {
    /**
     * A single shared selector restricts discovery, availability checks and the buttons to
     * remote-playback routes.
     */
    public static final m_2 REMOTE_PLAYBACK_SELECTOR = new m_2.a_2()
            .b("android.media.intent.category.REMOTE_PLAYBACK")
            .d();

    public interface SessionListener {
        void onAvailabilityChanged(boolean available);
    }

    public final n_2 mediaRouter;

    /**
     * Every override forwards to the base class first and then reports availability again, so any
     * route change updates the listener.
     */
    public final n_2.a_2 callback = new n_2.a_2() {
        @Override
        public void a(n_2 router, n_2.f_2 route) {
            super.a(router, route);
            onCallbackChanged(MediaRouteViewFactory.this);
        }

        @Override
        public void b(n_2 router, n_2.f_2 route) {
            super.b(router, route);
            onCallbackChanged(MediaRouteViewFactory.this);
        }

        @Override
        public void c(n_2 router, n_2.f_2 route) {
            super.c(router, route);
            onCallbackChanged(MediaRouteViewFactory.this);
        }

        @Override
        public void d(n_2 router, n_2.g_2 info) {
            super.d(router, info);
            onCallbackChanged(MediaRouteViewFactory.this);
        }

        @Override
        public void e(n_2 router, n_2.g_2 info) {
            super.e(router, info);
            onCallbackChanged(MediaRouteViewFactory.this);
        }

        @Override
        public void g(n_2 router, n_2.g_2 info) {
            super.g(router, info);
            onCallbackChanged(MediaRouteViewFactory.this);
        }

        @Override
        public void i(n_2 router, n_2.g_2 route, int reason) {
            super.i(router, route, reason);
            onCallbackChanged(MediaRouteViewFactory.this);
        }

        @Override
        public void l(n_2 router, n_2.g_2 route, int reason) {
            super.l(router, route, reason);
            onCallbackChanged(MediaRouteViewFactory.this);
        }
    };

    public final SessionListener listener;

    public static void onCallbackChanged(MediaRouteViewFactory p) {
        p.updateAvailability();
    }


    public MediaRouteViewFactory(FragmentActivity activity, SessionListener l) {
        super(za.p_2.a);
        listener = l;

        // Registering the callback in the constructor means dispose() has to be called to remove
        // it.
        mediaRouter = n_2.h(activity);
        mediaRouter.a(REMOTE_PLAYBACK_SELECTOR, callback);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The fragment is looked up by tag first, so recreating the factory does not add a second
        // discovery fragment.
        j_2 discoveryFragment =
                (j_2)fragmentManager.findFragmentByTag("com.renvezo.radiobox.MediaRouteView.DiscoveryFragment");
        if (discoveryFragment == null)
        {
            discoveryFragment = new j_2();
            discoveryFragment.D2(REMOTE_PLAYBACK_SELECTOR);
            fragmentManager.m().d(discoveryFragment,
                    "com.renvezo.radiobox.MediaRouteView.DiscoveryFragment").f();
        }
        else
            discoveryFragment.D2(REMOTE_PLAYBACK_SELECTOR);
    }


    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        MediaRouteView mediaRouteView = new MediaRouteView(context);
        mediaRouteView.setRouteSelector(REMOTE_PLAYBACK_SELECTOR);
        return mediaRouteView;
    }

    public final void updateAvailability() {
        // The result goes to the listener on every call, even if it has not changed.
        boolean found = mediaRouter.o(REMOTE_PLAYBACK_SELECTOR, 1);
        listener.onAvailabilityChanged(found);
    }

    public void dispose() {
        mediaRouter.q(callback);
    }


    public static class MediaRouteView extends MediaRouteButton implements PlatformView {
        public MediaRouteView(Context context) {
            super(context);
            Log.v("MediaRouteView", "create: " + hashCode());

            // Clearing the background leaves the button's appearance to the embedding view.
            setBackground(null);
        }

        @Override
        public void b() {
            // Ignore.
        }

        @Override
        public void c() {
            io.flutter.plugin.platform.j_2.b(this);
        }

        @Override
        public void onFlutterViewAttached(@NonNull View flutterView) {
            io.flutter.plugin.platform.j_2.a(this, flutterView);
        }

        @Override
        public void e() {
            io.flutter.plugin.platform.j_2.c(this);
        }

        @Override
        public void f() {
            io.flutter.plugin.platform.j_2.d(this);
        }

        @NonNull
        @Override
        public View getView() {
            return this;
        }
    }
}

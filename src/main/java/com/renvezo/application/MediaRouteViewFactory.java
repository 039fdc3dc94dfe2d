/*
 * Supplies Flutter platform views that are media route buttons for remote-playback routes, and
 * reports whether any such route is available. The constructor registers a MediaRouter callback
 * and makes sure a headless discovery fragment, found or added by tag, scans with the same
 * selector. Every route and provider event goes through onCallbackChanged into updateAvailability,
 * which asks the router and passes the boolean to the listener. dispose removes the callback;
 * until then the router holds the anonymous callback and, through it, this factory.
 */
package com.renvezo.application;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.app.MediaRouteDiscoveryFragment;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

public class MediaRouteViewFactory extends PlatformViewFactory {
    /**
     * One selector is shared by the router callback, the discovery fragment and every button, so
     * all three consider the same set of remote-playback routes.
     */
    public static final MediaRouteSelector REMOTE_PLAYBACK_SELECTOR = new MediaRouteSelector.Builder()
            .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
            .build();

    public interface AvailabilityListener {
        void onAvailabilityChanged(boolean available);
    }

    public final MediaRouter mediaRouter;

    /**
     * Each override calls super and then recomputes availability. Nothing deduplicates, so the
     * listener can receive the same value many times in a row.
     */
    public final MediaRouter.Callback callback = new MediaRouter.Callback() {
        @Override
        public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
            super.onProviderAdded(router, provider);
            onCallbackChanged(MediaRouteViewFactory.this);
        }

        @Override
        public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
            super.onProviderChanged(router, provider);
            onCallbackChanged(MediaRouteViewFactory.this);
        }

        @Override
        public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
            super.onProviderRemoved(router, provider);
            onCallbackChanged(MediaRouteViewFactory.this);
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
            onCallbackChanged(MediaRouteViewFactory.this);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);
            onCallbackChanged(MediaRouteViewFactory.this);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
            onCallbackChanged(MediaRouteViewFactory.this);
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
            super.onRouteSelected(router, route, reason);
            onCallbackChanged(MediaRouteViewFactory.this);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
            super.onRouteUnselected(router, route, reason);
            onCallbackChanged(MediaRouteViewFactory.this);
        }
    };

    public final AvailabilityListener listener;

    /**
     * Static bridge used by the callback overrides; it only forwards to updateAvailability on the
     * given factory.
     */
    public static void onCallbackChanged(MediaRouteViewFactory factory) {
        factory.updateAvailability();
    }


    public MediaRouteViewFactory(FragmentActivity activity, AvailabilityListener listener) {
        // StandardMessageCodec decodes the creation args handed to create, which ignores them.
        super(StandardMessageCodec.INSTANCE);
        this.listener = listener;

        mediaRouter = MediaRouter.getInstance(activity);
        // The constructor pushes no initial availability, so the listener first hears a value when
        // the router reports an event for this selector.
        mediaRouter.addCallback(REMOTE_PLAYBACK_SELECTOR, callback);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Looking up by tag reuses a fragment restored by the FragmentManager instead of adding a
        // second one. Either way, its selector is set to REMOTE_PLAYBACK_SELECTOR.
        MediaRouteDiscoveryFragment discoveryFragment =
                (MediaRouteDiscoveryFragment)fragmentManager.findFragmentByTag("com.renvezo.radiobox.MediaRouteView.DiscoveryFragment");
        if (discoveryFragment == null)
        {
            discoveryFragment = new MediaRouteDiscoveryFragment();
            discoveryFragment.setRouteSelector(REMOTE_PLAYBACK_SELECTOR);
            // commit is asynchronous, so the fragment may not be attached yet when the constructor
            // returns.
            fragmentManager.beginTransaction().add(discoveryFragment,
                    "com.renvezo.radiobox.MediaRouteView.DiscoveryFragment").commit();
        }
        else
            discoveryFragment.setRouteSelector(REMOTE_PLAYBACK_SELECTOR);
    }


    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // Builds a new button for each platform view; viewId and args are not used.
        MediaRouteView mediaRouteView = new MediaRouteView(context);
        mediaRouteView.setRouteSelector(REMOTE_PLAYBACK_SELECTOR);
        return mediaRouteView;
    }

    public final void updateAvailability() {
        // IGNORE_DEFAULT_ROUTE leaves the device's own output out, so found is true only when an
        // external remote-playback route exists.
        boolean found = mediaRouter.isRouteAvailable(REMOTE_PLAYBACK_SELECTOR, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE);
        listener.onAvailabilityChanged(found);
    }

    public void dispose() {
        mediaRouter.removeCallback(callback);
    }


    /**
     * The button is its own platform view, so getView returns this.
     */
    public static class MediaRouteView extends MediaRouteButton implements PlatformView {
        public MediaRouteView(Context context) {
            super(context);
            Log.v("MediaRouteView", "create: " + hashCode());

            // Removes the button's background drawable so only the button itself draws over the
            // Flutter content.
            setBackground(null);
        }

        /**
         * There is nothing to release per button; the router callback belongs to the factory and
         * is removed by the factory's dispose.
         */
        @Override
        public void dispose() {
            // Ignore.
        }

        @Override
        public void onFlutterViewDetached() {
            PlatformView.super.onFlutterViewDetached();
        }

        @Override
        public void onFlutterViewAttached(@NonNull View flutterView) {
            PlatformView.super.onFlutterViewAttached(flutterView);
        }

        @Override
        public void onInputConnectionLocked() {
            PlatformView.super.onInputConnectionLocked();
        }

        @Override
        public void onInputConnectionUnlocked() {
            PlatformView.super.onInputConnectionUnlocked();
        }

        @NonNull
        @Override
        public View getView() {
            return this;
        }
    }
}

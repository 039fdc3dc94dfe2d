/*
 * Keeps two static registries, one of sessions that have set a callback and one of controllers
 * that were built, and joins them by session token. Each shadowed session setter first runs the
 * real setter. It then writes the value into the shadow state of every matching controller and
 * posts that controller's callbacks to the main looper. The shadowed transport controls find their
 * controller's token, look up the registered session and call its callback stub directly, as a
 * call from this app's package and process. The resetter empties both registries between tests.
 */
package com.renvezo.application;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Test harness: the device's media session service, which Robolectric leaves out. Commands sent
 * through a framework MediaController's TransportControls (those MainActivity sends) reach the MediaSession of the same token
 * through the session's callback binder, as the system delivers them; the metadata, playback state
 * and extras a session publishes reach every controller of its token and their callbacks. Use with
 * {@code @Config(shadows = {SessionBridge.Session.class, SessionBridge.Controller.class, SessionBridge.Controls.class})}.
 */
public final class SessionBridge {
    /**
     * A session only joins this list once it sets a callback, so controls sent to its token before
     * that throw IllegalStateException.
     */
    static final List<MediaSession> sessions = new ArrayList<>();
    /**
     * Holds every controller constructed since the last reset. Each publish scans the whole list.
     */
    static final List<MediaController> controllers = new ArrayList<>();

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct void setCallback(MediaSession.Callback callback, Handler handler);
        @Direct void setMetadata(MediaMetadata metadata);
        @Direct void setPlaybackState(PlaybackState state);
        @Direct void setExtras(Bundle extras);
        /**
         * Reads the session's private callback binder stub, which is the object the commands below
         * are delivered to.
         */
        @Accessor("mCbStub") MediaSession.CallbackStub getCallbackStub();
    }

    @ForType(MediaController.TransportControls.class)
    interface ControlsReflector {
        /**
         * TransportControls is an inner class, and this$0 is the synthetic field that holds its
         * enclosing MediaController.
         */
        @Accessor("this$0") MediaController getController();
    }

    /** Delivers to each controller of the session's token, on the main thread. */
    static void publish(MediaSession session, Consumer<Controller> update, Consumer<MediaController.Callback> callback) {
        // The update runs at once, so the controller's getters see the new value immediately. The
        // callbacks only run when the main looper is idled.
        for (MediaController controller : controllers) {
            if (controller.getSessionToken().equals(session.getSessionToken())) {
                Controller shadow = Shadow.extract(controller);
                update.accept(shadow);
                // Walks a copy of the callback list, so a callback that registers or unregisters
                // cannot change the list being walked.
                for (MediaController.Callback cb : new ArrayList<>(shadow.getCallbacks())) {
                    // Each post captures the value of this publish. A callback therefore sees this
                    // value even if another publish comes before the looper idles.
                    new Handler(Looper.getMainLooper()).post(() -> callback.accept(cb));
                }
            }
        }
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject MediaSession real;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // The session is removed and then re-added, so one that sets its callback again is
            // listed once, at the end.
            reflector(SessionReflector.class, real).setCallback(callback, handler);
            sessions.remove(real);
            sessions.add(real);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            reflector(SessionReflector.class, real).setMetadata(metadata);
            // Every setter follows the same order: the framework state is set first, then the
            // value goes out to the controllers.
            publish(real, c -> c.setMetadata(metadata), cb -> cb.onMetadataChanged(metadata));
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            reflector(SessionReflector.class, real).setPlaybackState(state);
            publish(real, c -> c.setPlaybackState(state), cb -> cb.onPlaybackStateChanged(state));
        }

        @Implementation
        protected void setExtras(Bundle extras) {
            reflector(SessionReflector.class, real).setExtras(extras);
            publish(real, c -> c.setExtras(extras), cb -> cb.onExtrasChanged(extras));
        }

        @Resetter
        public static void resetBridge() {
            sessions.clear();
            controllers.clear();
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject MediaController real;

        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            // Robolectric calls __constructor__ in place of the constructor. After the base
            // shadow's setup, the real controller is recorded so that publish can reach it.
            super.__constructor__(context, token);
            controllers.add(real);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject MediaController.TransportControls real;

        /**
         * Resolves these controls in steps: the enclosing controller, then its token, then the
         * first registered session with an equal token. If no session has set a callback yet, it
         * throws.
         */
        MediaSession.CallbackStub session() {
            MediaSession.Token token = reflector(ControlsReflector.class, real).getController().getSessionToken();
            for (MediaSession session : sessions) {
                if (session.getSessionToken().equals(token)) {
                    return reflector(SessionReflector.class, session).getCallbackStub();
                }
            }
            throw new IllegalStateException("no session for " + token);
        }

        /**
         * Given as the calling package on every command, together with this process's pid and uid.
         */
        static final String PACKAGE = "com.renvezo.radiobox";

        @Implementation
        protected void stop() {
            // The stub is called in-process, on the calling thread, in place of a binder
            // transaction.
            session().onStop(PACKAGE, Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            session().onPlayFromMediaId(PACKAGE, Process.myPid(), Process.myUid(), mediaId, extras);
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            session().onCustomAction(PACKAGE, Process.myPid(), Process.myUid(), action, args);
        }
    }
}

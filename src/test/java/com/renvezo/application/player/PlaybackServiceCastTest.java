package com.renvezo.application.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.mediarouter.media.MediaItemMetadata;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.playback.ExoPlayerImpl;
import app.playback.MediaHelper;
import app.playback.RemotePlayer;
import cast.StandInRouteProvider;
import server.DirectoryServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlaybackServiceCastTest.LinkedSession.class, PlaybackServiceCastTest.LinkedController.class})
public class PlaybackServiceCastTest {
    /**
     * On a device the system's session service joins a MediaController to its MediaSession; under
     * Robolectric it does not, so a controller's metadata (which RemotePlayer sends) is read here
     * from the session it was made for.
     */
    @Implements(MediaSession.class)
    public static class LinkedSession extends ShadowMediaSession {
        static final Map<MediaSession.Token, MediaMetadata> metadata = new HashMap<>();
        @RealObject MediaSession session;

        @Implementation
        protected void setMetadata(MediaMetadata value) {
            metadata.put(session.getSessionToken(), value);
            reflector(SessionReflector.class, session).setMetadata(value);
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector { @Direct void setMetadata(MediaMetadata value); }

    @Implements(MediaController.class)
    public static class LinkedController extends ShadowMediaController {
        @RealObject MediaController controller;

        @Implementation
        protected MediaMetadata getMetadata() { return LinkedSession.metadata.get(controller.getSessionToken()); }
    }

    DirectoryServer server;
    ServiceController<PlaybackService> service;

    @After
    public void stop() {
        service.destroy();
        server.stop();
    }

    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.getAsBoolean()) try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
        assertTrue(what, done.getAsBoolean());
    }

    @Test
    public void playsOnTheSelectedRemoteRouteAndBackLocally() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
        server = DirectoryServer.start();
        server.trust();
        service = Robolectric.buildService(PlaybackService.class).create();
        // MainActivity's updateDiscovery and play, as its MediaControllerCompat sends them (Robolectric's
        // framework MediaController does not reach the session, so they go to the session's callback).
        Bundle extras = new Bundle();
        extras.putParcelable("com.renvezo.radiobox.player.SessionCallback.KEY_MEDIA_HELPER", new MediaHelper(server.discovery("ua")));
        service.get().sessionController.onCustomAction("com.renvezo.radiobox.player.SessionCallback.ACTION_MEDIA_HELPER", extras);

        MediaRouter router = MediaRouter.getInstance(app);
        StandInRouteProvider receiver = new StandInRouteProvider(app);
        router.addProvider(receiver);
        shadowOf(Looper.getMainLooper()).idle();
        for (MediaRouter.RouteInfo route : router.getRoutes())
            if (route.getProvider().getProviderInstance() == receiver)
                route.select();

        service.get().sessionController.onPlayFromMediaId("101", null);
        await("item sent to the route", () -> receiver.uri != null);
        assertTrue(receiver.uri.toString(), receiver.uri.toString().startsWith("https://" + server.domain() + "/json/station/101/play?"));
        assertEquals("audio/mpeg", receiver.mimeType);
        assertEquals("Kyiv Wave", receiver.metadata.getString(MediaItemMetadata.KEY_TITLE));
        assertTrue(service.get().playbackController.player instanceof RemotePlayer);
        // the route answered with its item PLAYING: the session follows
        assertEquals(PlaybackStateCompat.STATE_PLAYING, service.get().sessionManager.getSession().getController().getPlaybackState().getState());

        service.get().sessionController.onPause();
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PAUSED, receiver.playbackState);

        router.getDefaultRoute().select();
        await("local player", () -> service.get().playbackController.player instanceof ExoPlayerImpl);
    }
}

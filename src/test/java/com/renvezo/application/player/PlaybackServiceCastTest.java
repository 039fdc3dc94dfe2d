package com.renvezo.application.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.mediarouter.media.MediaItemMetadata;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

import app.playback.ExoPlayerImpl;
import app.playback.RemotePlayer;
import cast.StandInRouteProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlaybackServiceCastTest.LinkedSession.class, PlaybackServiceCastTest.LinkedController.class})
public class PlaybackServiceCastTest extends PlaybackServiceHarness {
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

    @Test
    public void playsOnTheSelectedRemoteRouteAndBackLocally() throws Exception {
        discover("ua");
        session().onPlayFromMediaId("101", null);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        assertTrue(service.get().playbackController.player instanceof ExoPlayerImpl);

        Application app = RuntimeEnvironment.getApplication();
        MediaRouter router = MediaRouter.getInstance(app);
        StandInRouteProvider receiver = new StandInRouteProvider(app);
        router.addProvider(receiver);
        shadowOf(Looper.getMainLooper()).idle();
        for (MediaRouter.RouteInfo route : router.getRoutes())
            if (route.getProvider().getProviderInstance() == receiver)
                route.select();
        await(() -> receiver.uri != null);
        assertTrue(receiver.uri.toString(), receiver.uri.toString().startsWith("https://" + server.domain() + "/json/station/101/play?"));
        assertEquals("audio/mpeg", receiver.mimeType);
        assertEquals("Kyiv Wave", receiver.metadata.getString(MediaItemMetadata.KEY_TITLE));
        assertTrue(service.get().playbackController.player instanceof RemotePlayer);
        // the route answered with its item PLAYING: the session follows
        awaitState(PlaybackStateCompat.STATE_PLAYING);

        session().onPause();
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PAUSED, receiver.playbackState);

        router.getDefaultRoute().select();
        await(() -> service.get().playbackController.player instanceof ExoPlayerImpl);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
    }
}

/*
 * Moves playback from the local player to a remote route and back, with the SessionBridge shadows
 * carrying transport controls to the service's session. After a station plays locally, a route
 * provider is added to the media router and its route selected. The service must then switch to
 * its remote player and send the station's play URL, MIME type and title to the route. A pause
 * must be forwarded, and selecting the default route again must return to the local player, still
 * playing.
 */
package com.renvezo.application.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import com.renvezo.application.SessionBridge;

import app.playback.ExoPlayerImpl;
import app.playback.RemotePlayer;
import cast.StandInRouteProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionBridge.Session.class, SessionBridge.Controller.class, SessionBridge.Controls.class})
public class PlaybackServiceCastTest extends PlaybackServiceHarness {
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
        // Idling lets the router register the provider's routes before they are listed.
        shadowOf(Looper.getMainLooper()).idle();
        // Only routes published by this provider are selected, which leaves the default route
        // alone.
        for (MediaRouter.RouteInfo route : router.getRoutes())
            if (route.getProvider().getProviderInstance() == receiver)
                route.select();
        // The route gets its item asynchronously, so the test waits until a URI is set.
        await(() -> receiver.uri != null);
        // The URI is built from the directory server's domain and the station id. Its query string
        // is not checked, hence the prefix match. The URI itself is the failure message.
        assertTrue(receiver.uri.toString(), receiver.uri.toString().startsWith("https://" + server.domain() + "/json/station/101/play?"));
        assertEquals("audio/mpeg", receiver.mimeType);
        assertEquals("Kyiv Wave", receiver.metadata.getString(MediaItemMetadata.KEY_TITLE));
        assertTrue(service.get().playbackController.player instanceof RemotePlayer);
        // the route answered with its item PLAYING: the session follows
        awaitState(PlaybackStateCompat.STATE_PLAYING);

        // The pause reaches the route without any wait, so it is forwarded synchronously.
        session().onPause();
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PAUSED, receiver.playbackState);

        router.getDefaultRoute().select();
        await(() -> service.get().playbackController.player instanceof ExoPlayerImpl);
        // After the default route is selected again, the local player must resume playing.
        awaitState(PlaybackStateCompat.STATE_PLAYING);
    }
}

/*
 * Exercises playback through the session callback: play, playlist skips, stop, sleep timer, audio
 * focus and becoming noisy. Each test starts with station 101 playing from the playlist 101, 102,
 * 103, against directory data for "ua". Metadata and extras are read from the service's
 * sessionManager, not from the controller.
 */
package com.renvezo.application.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.playback.SessionCallback;
import app.playback.Station;
import server.DirectoryServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServicePlayTest extends PlaybackServiceHarness {
    static final String KEY_TIMER_STOP_TIME = "com.renvezo.radiobox.player.MediaSession.KEY_TIMER_STOP_TIME";

    /** Robolectric's framework MediaController does not carry the session's metadata and extras. */
    MediaMetadataCompat metadata() {
        // Builds a new MediaMetadataCompat from the live builder on each call, so every read sees
        // the current fields.
        return service.get().sessionManager.metadataBuilder.build();
    }

    Bundle sessionExtras() {
        // The live bundle, not a copy made here.
        return service.get().sessionManager.sessionExtras;
    }

    /** MainActivity's "play": the station from Dart, with its playlist. */
    @Before
    public void play() throws Exception {
        // Sent before play so the service already has directory data when playback starts.
        discover("ua");
        Map<String, Object> map = new HashMap<>();
        map.put("id", 101);
        map.put("title", "Kyiv Wave");
        // Mirrors the Dart call: media id "101" plus an item bundle with the station and the
        // playlist.
        session().onPlayFromMediaId("101", SessionCallback.createItemBundle(Station.fromMap(map), true, new int[]{101, 102, 103}));
        // Every test therefore begins in STATE_PLAYING.
        awaitState(PlaybackStateCompat.STATE_PLAYING);
    }

    void assertPlaying(String mediaId, String title) {
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        assertEquals(mediaId, metadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        // The station title is stored under METADATA_KEY_ARTIST. The track title uses
        // METADATA_KEY_TITLE, as the test below shows.
        assertEquals(title, metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
    }

    @Test
    public void playsWithNotificationAndTrackInfoThenStops() {
        assertPlaying("101", "Kyiv Wave");
        // Track info arrives after playback starts, so the title is awaited before it is checked.
        await(() -> metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE) != null);
        assertEquals("Morning Show", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("The Early Birds", metadata().getString(MediaMetadataCompat.METADATA_KEY_AUTHOR));

        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> actions = new ArrayList<>();
        // Action titles of notification id 12, collected in order.
        for (Notification.Action action : shadowOf(notifications).getNotification(12).actions) actions.add(String.valueOf(action.title));
        assertEquals(Arrays.asList("Previous", "Stop", "Next", "Close"), actions);

        customAction("com.renvezo.radiobox.player.SessionCallback.ACTION_FAVORITES", SessionCallback.createPlaylistBundle(new int[]{102, 101}));
        // The favourites list contains 101, the playing station, so its metadata gets a heart
        // rating.
        assertArrayEquals(new int[]{102, 101}, sessionExtras().getIntArray("com.renvezo.radiobox.player.MediaSession.KEY_FAVORITES"));
        assertTrue(metadata().getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING).hasHeart());

        session().onStop();
        awaitState(PlaybackStateCompat.STATE_STOPPED);
        // Stopping also leaves the foreground and removes notification 12.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(12));
    }

    @Test
    public void skipsWithinThePlaylist() {
        // With playlist 101, 102, 103 playing 101: next gives 102, previous gives 101, and
        // previous from the first entry wraps to the last, 103.
        session().onSkipToNext();
        assertPlaying("102", "Lviv Jazz");
        session().onSkipToPrevious();
        assertPlaying("101", "Kyiv Wave");
        session().onSkipToPrevious();
        assertPlaying("103", "Dnipro Talk");
    }

    @Test
    public void stationChangeDropsThePreviousTracksArt() throws Exception {
        CountDownLatch downloads = new CountDownLatch(1);
        // Occupies the executor with a task that blocks on the latch, so art work queued after it
        // is held back until the station has changed.
        service.get().sessionManager.executor.execute(() -> {
            try { downloads.await(); } catch (InterruptedException ignored) { }
        });
        service.get().sessionManager.updateTrackInfo("Evening Show", null, null, "https://" + server.domain() + "/img/logo/3/103.png");
        session().onSkipToNext();
        assertPlaying("102", "Lviv Jazz");
        downloads.countDown();
        // An empty task submitted after the release, waited on with get(), lets the queued work
        // finish. The idle then runs what it posted to the main looper.
        service.get().sessionManager.executor.submit(() -> null).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Art that belongs to the previous station's track must not reach the new station's
        // metadata.
        assertNull(metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ART));
    }

    @Test
    public void streamFromAServerWithAnUntrustedCertificateIsNotPlayed() throws Exception {
        DirectoryServer untrusted = DirectoryServer.start();
        try {
            discover(untrusted, "ua");
            session().onPlayFromMediaId("102", SessionCallback.createItemBundle(Station.fromMap(Map.of("id", 102, "title", "Lviv Jazz")), true, new int[]{102}));
            // The wait ends either on an error or on a play request reaching the server, so both
            // outcomes are seen without waiting for the deadline.
            await(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR || untrusted.requests("/json/station/102/play") > 0);
            assertEquals(0, untrusted.requests("/json/station/102/play"));
            assertEquals(PlaybackStateCompat.STATE_ERROR, controller.getPlaybackState().getState());
        } finally {
            // disconnect() only stops the shared server field, so this server is stopped here.
            untrusted.stop();
        }
    }

    @Test
    public void sleepTimerStopsPlayback() {
        customAction(SessionCallback.timerAction(60), null);
        // The stop time is compared with the real clock.
        assertTrue(sessionExtras().getLong(KEY_TIMER_STOP_TIME) > System.currentTimeMillis());
        // The bare prefix, with no time, removes the stop time.
        customAction(SessionCallback.timerActionPrefix(), null);
        assertFalse(sessionExtras().containsKey(KEY_TIMER_STOP_TIME));

        customAction(SessionCallback.timerAction(1), null);
        // Pauses rather than stops. The looper clock that await() advances lets the timer fire.
        awaitState(PlaybackStateCompat.STATE_PAUSED);
    }

    @Test
    public void audioFocusLossPausesAndGainResumes() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The listener the service registered with its most recent focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        awaitState(PlaybackStateCompat.STATE_PAUSED);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        awaitState(PlaybackStateCompat.STATE_PLAYING);

        // A becoming-noisy broadcast pauses the same way a focus loss does.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        awaitState(PlaybackStateCompat.STATE_PAUSED);
    }
}

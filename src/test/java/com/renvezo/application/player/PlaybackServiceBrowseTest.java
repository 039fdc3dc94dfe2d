package com.renvezo.application.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.playback.MediaHelper;
import app.playback.SessionCallback;
import server.DirectoryServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceBrowseTest {
    static final String ROOT_ID = "com.renvezo.radiobox.player.PlaybackService.ROOT_ID";
    static final String FAVORITES_ID = "com.renvezo.radiobox.player.PlaybackService.FAVORITES_ID";
    static final String COUNTRY_ID = "com.renvezo.radiobox.player.PlaybackService.COUNTRY_ID";

    ServiceController<PlaybackService> service;
    MediaBrowserCompat browser;

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric registers but does not start the manifest's FirebaseInitProvider.
        FirebaseApp.initializeApp(app);
        service = Robolectric.buildService(PlaybackService.class).create();
        ComponentName name = new ComponentName(app, PlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.isConnected());
    }

    @After
    public void disconnect() {
        browser.disconnect();
        service.destroy();
        if (server != null) server.stop();
    }

    DirectoryServer server;

    /**
     * A custom action as MainActivity sends it through its MediaControllerCompat. Robolectric's
     * framework MediaController does not reach the session, so it goes to the session's callback.
     */
    void customAction(String action, Bundle extras) {
        service.get().sessionController.onCustomAction("com.renvezo.radiobox.player.SessionCallback." + action, extras);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Discovery data pointing at the stand-in server (MainActivity's updateDiscovery). */
    void discover(String countryCode) throws Exception {
        if (server == null) {
            server = DirectoryServer.start();
            server.trust();
        }
        Bundle extras = new Bundle();
        extras.putParcelable("com.renvezo.radiobox.player.SessionCallback.KEY_MEDIA_HELPER", new MediaHelper(server.discovery(countryCode)));
        customAction("ACTION_MEDIA_HELPER", extras);
    }

    static List<String> ids(List<MediaBrowserCompat.MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) ids.add(item.getMediaId());
        return ids;
    }

    /** Children of parentId, or null when the service answers with an error. */
    List<MediaBrowserCompat.MediaItem> children(String parentId) {
        Object[] result = {null, false};
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) { result[0] = items; result[1] = true; }
            @Override public void onError(String id) { result[1] = true; }
        });
        await(result);
        browser.unsubscribe(parentId);
        return (List<MediaBrowserCompat.MediaItem>) result[0];
    }

    List<MediaBrowserCompat.MediaItem> search(String query) {
        Object[] result = {null, false};
        browser.search(query, null, new MediaBrowserCompat.SearchCallback() {
            @Override public void onSearchResult(String q, Bundle extras, List<MediaBrowserCompat.MediaItem> items) { result[0] = items; result[1] = true; }
            @Override public void onError(String q, Bundle extras) { result[1] = true; }
        });
        await(result);
        return (List<MediaBrowserCompat.MediaItem>) result[0];
    }

    static void await(Object[] result) {
        long end = System.currentTimeMillis() + 10000;
        while (!(Boolean) result[1] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!(Boolean) result[1]) try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
        assertTrue("no answer", (Boolean) result[1]);
    }

    @Test
    public void withoutDiscoveryOnlyTheRootAnswers() {
        List<MediaBrowserCompat.MediaItem> root = children(browser.getRoot());
        assertEquals(ROOT_ID, browser.getRoot());
        assertEquals(2, root.size());
        assertEquals(FAVORITES_ID, root.get(0).getMediaId());
        assertEquals(COUNTRY_ID, root.get(1).getMediaId());
        assertTrue(root.get(0).isBrowsable());

        assertNull(children(COUNTRY_ID));
        assertNull(children(FAVORITES_ID));
        assertNull(search("rock"));
    }

    @Test
    public void browsesCountryFavoritesAndSearchOnTheDirectory() throws Exception {
        discover("ua");
        assertEquals(2, children(ROOT_ID).size());

        List<MediaBrowserCompat.MediaItem> country = children(COUNTRY_ID);
        assertEquals(Arrays.asList("101", "102", "103"), ids(country));
        assertEquals("Kyiv Wave", country.get(0).getDescription().getTitle());
        assertEquals("Kyiv, 101.5 MHz, FM", country.get(0).getDescription().getSubtitle());
        assertTrue(country.get(0).isPlayable());
        assertTrue(Arrays.equals(new int[]{101, 102, 103}, country.get(2).getDescription().getExtras()
                .getIntArray("com.renvezo.radiobox.player.SessionCallback.KEY_PLAYLIST")));

        assertNull(children(FAVORITES_ID));
        customAction("ACTION_FAVORITES", SessionCallback.createPlaylistBundle(new int[]{201, 101}));
        assertEquals(Arrays.asList("201", "101"), ids(children(FAVORITES_ID)));
        customAction("ACTION_FAVORITES", SessionCallback.createPlaylistBundle(new int[]{101, 201}));
        assertEquals(Arrays.asList("101", "201"), ids(children(FAVORITES_ID)));

        assertEquals(Arrays.asList("101", "202"), ids(search("rock")));

        // another country: the cached country list is not reused
        discover("pl");
        assertEquals(Arrays.asList("201", "202"), ids(children(COUNTRY_ID)));
    }
}

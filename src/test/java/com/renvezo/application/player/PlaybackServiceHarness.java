/*
 * Tests that extend this class get a created PlaybackService and a connected MediaBrowserCompat
 * before each test, and both are torn down after it. Commands go straight to the service's
 * SessionCallback through session() and customAction(). Browsing and search go through the
 * browser. The await methods stand in for the system: they run the main looper, advance its clock
 * and hand queued startService intents to onStartCommand. A DirectoryServer is started only when
 * discover(String) first needs one, then shared until disconnect() stops it.
 */
package com.renvezo.application.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.mediarouter.media.MediaRouter;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.playback.MediaHelper;
import app.playback.SessionCallback;
import server.DirectoryServer;

/**
 * Starts PlaybackService and connects a MediaBrowserCompat to it, as MainActivity does; commands
 * MainActivity sends through its MediaControllerCompat go to the session's callback (Robolectric's
 * framework MediaController does not reach the session).
 */
public abstract class PlaybackServiceHarness {
    static final String ROOT_ID = "com.renvezo.radiobox.player.PlaybackService.ROOT_ID";
    static final String FAVORITES_ID = "com.renvezo.radiobox.player.PlaybackService.FAVORITES_ID";
    static final String COUNTRY_ID = "com.renvezo.radiobox.player.PlaybackService.COUNTRY_ID";

    ServiceController<PlaybackService> service;
    MediaBrowserCompat browser;
    MediaControllerCompat controller;

    @Before
    public void connect() {
        // The order matters: the service must exist before its binder can be registered, and the
        // browser must be connected before a controller can be built from its session token.
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric registers but does not start the manifest's FirebaseInitProvider.
        FirebaseApp.initializeApp(app);
        // create() runs the service's onCreate, which gives session() its sessionController.
        service = Robolectric.buildService(PlaybackService.class).create();
        ComponentName name = new ComponentName(app, PlaybackService.class);
        // Makes the browser's bindService reach the binder the service returns for the
        // MediaBrowserServiceCompat interface.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // connect() only queues the connection; idling the main looper delivers it, so
        // isConnected() can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.isConnected());
        controller = new MediaControllerCompat(app, browser.getSessionToken());
    }

    @After
    public void disconnect() {
        // The browser disconnects before the service is destroyed.
        browser.disconnect();
        service.destroy();
        // Only tests that called discover(String) have started a server.
        if (server != null) server.stop();
        // androidx's MediaRouter outlives the test's Android (Robolectric resets the platform router)
        MediaRouter.resetGlobalRouter();
    }

    /**
     * Shared by every discover(String) call in one test.
     */
    DirectoryServer server;

    SessionCallback session() {
        return service.get().sessionController;
    }

    /** A custom action as MainActivity sends it. */
    void customAction(String action, Bundle extras) {
        // The callback is called directly, then the looper is idled so work it posts has run
        // before the test goes on.
        session().onCustomAction(action, extras);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Discovery data pointing at the stand-in server (MainActivity's updateDiscovery). */
    void discover(String countryCode) throws Exception {
        // Started and trusted once per test. Tests that need a server without trust() pass their
        // own to the overload below.
        if (server == null) {
            server = DirectoryServer.start();
            server.trust();
        }
        discover(server, countryCode);
    }

    void discover(DirectoryServer server, String countryCode) {
        Bundle extras = new Bundle();
        // The server's discovery data for the country, wrapped in a MediaHelper and sent under the
        // key the session reads.
        extras.putParcelable("com.renvezo.radiobox.player.SessionCallback.KEY_MEDIA_HELPER", new MediaHelper(server.discovery(countryCode)));
        customAction("com.renvezo.radiobox.player.SessionCallback.ACTION_MEDIA_HELPER", extras);
    }

    /**
     * Media ids in item order; an item without an id gives null.
     */
    static List<String> ids(List<MediaBrowserCompat.MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) ids.add(item.getMediaId());
        return ids;
    }

    /** Children of parentId, or null when the service answers with an error. */
    List<MediaBrowserCompat.MediaItem> children(String parentId) {
        // Slot 0 holds the items, slot 1 whether any answer came. An array lets the anonymous
        // callback write results the method can read. On error slot 0 stays null, so null is
        // returned.
        Object[] result = {null, false};
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) { result[0] = items; result[1] = true; }
            @Override public void onError(String id) { result[1] = true; }
        });
        await(result);
        // Unsubscribing keeps this callback from firing on later changes and lets a later call
        // subscribe to the same parent afresh.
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

    void await(Object[] result) {
        // Fails with "no answer" if the deadline passes before either callback runs.
        await(() -> (Boolean) result[1]);
        assertTrue("no answer", (Boolean) result[1]);
    }

    void awaitState(int state) {
        await(() -> controller.getPlaybackState().getState() == state);
        // Repeats the check as an assertion, so a timeout reports the expected and actual states.
        assertEquals(state, controller.getPlaybackState().getState());
    }

    /**
     * Runs the main looper and the clock on until the condition holds, delivering the service
     * starts the app asks for, as the system would.
     */
    void await(BooleanSupplier condition) {
        // A 20 s deadline in real time. Each round sleeps at least 5 ms, so there are at most 4000
        // rounds, and the looper clock moves at most 4000 × 20 ms = 80 s. Timers shorter than that
        // can fire.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before each round. On timeout the loop just ends and the
        // caller's assertion reports it.
        for (int n = 1; !condition.getAsBoolean() && System.currentTimeMillis() < end; n++) {
            Intent start;
            while ((start = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
                service.get().onStartCommand(start, 0, n);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep gives background threads, such as network calls to the server, time
            // to progress.
            try { Thread.sleep(5); } catch (InterruptedException ignored) { }
        }
    }
}

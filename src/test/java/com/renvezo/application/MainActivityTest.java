/*
 * Robolectric tests of MainActivity's Flutter channels. They call methods through the engine's
 * DartExecutor, whose invokeMethod returns a Reply, and read the native-to-Dart calls it records
 * in getCallsToDart. Before each test, a created PlaybackService is registered as the binder for
 * its component, so the activity's media controller can connect. After each test, the service is
 * destroyed and the global media router is reset. The tests cover the application, router, sort,
 * activity and player channels, and the cast button platform view with its castAvailable push.
 */
package com.renvezo.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.media.MediaBrowserServiceCompat;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import androidx.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.renvezo.application.player.PlaybackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import server.DirectoryServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionBridge.Session.class, SessionBridge.Controller.class, SessionBridge.Controls.class})
public class MainActivityTest {
    final android.app.Application app = RuntimeEnvironment.getApplication();
    // A fresh controller is built for each test and destroyed in stopPlaybackService.
    ServiceController<PlaybackService> service;

    @Before
    public void bindPlaybackService() {
        // Firebase Sessions binds a service of its own on activity starts: no binder under Robolectric
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, "com.google.firebase.sessions.SessionLifecycleService"));
        // Firebase is initialized before any activity is built, because activity starts trigger
        // the Firebase Sessions binding declared unbindable above.
        FirebaseApp.initializeApp(app);
        service = Robolectric.buildService(PlaybackService.class).create();
        // Any bindService to PlaybackService's component receives the binder the service returns
        // for the media browser interface, which stands in for a real connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    @After
    public void stopPlaybackService() {
        // Destroying the service here ends each test's binding, so the next test binds a freshly
        // created service.
        service.destroy();
        // androidx's router is a static of its own, which Robolectric does not reset between tests
        MediaRouter.resetGlobalRouter();
    }

    static Intent search(String query) {
        // The intent has no component; callers that start the activity with it set the class
        // themselves.
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    static Object success(DartExecutor.Reply reply) {
        // The reply's toString is the failure message, so a failed call shows its error code or
        // its not-implemented flag.
        assertTrue(reply.toString(), reply.done && reply.errorCode == null && !reply.notImplemented);
        return reply.result;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void applicationRouterSortAndActivityChannels() throws Exception {
        // The pair token is committed before the activity is created, so the first getInfo reports
        // it under migrateData.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.renvezo.radiobox.Application.KEY_PAIR_TOKEN", "pair-1").commit();
        // setup() takes the activity through create, start and resume, with the search intent as
        // its launch intent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                search("rock & roll").setClass(app, MainActivity.class)).setup();
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();

        Map<String, Object> info = (Map<String, Object>) success(dart.invokeMethod("app/application", "getInfo", null));
        assertEquals("823", info.get("versionCode"));
        assertEquals(Map.of("pairToken", "pair-1"), info.get("migrateData"));
        assertTrue(info.get("restrictions") instanceof Map);
        info = (Map<String, Object>) success(dart.invokeMethod("app/application", "getInfo", null));
        // migrateData is reported only once; the second getInfo call no longer carries it.
        assertNull(info.get("migrateData"));
        assertEquals(info.get("restrictions"), success(dart.invokeMethod("app/application", "getRestrictions", null)));
        assertNull(success(dart.invokeMethod("app/application", "initializeWithConsent", Map.of("analyticsEnabled", true))));
        // An unknown method name is answered as not implemented, not as an error.
        assertTrue(dart.invokeMethod("app/application", "nothing", null).notImplemented);

        // The query is URL-encoded into the link: the spaces become + and the & becomes %26.
        assertEquals("/search?q=rock+%26+roll", success(dart.invokeMethod("app/router", "getInitialLink", null)));
        controller.newIntent(search("blues"));
        // The newest recorded call is the navigate call triggered by the new intent.
        DartExecutor.DartCall navigate = dart.getCallsToDart().get(dart.getCallsToDart().size() - 1);
        assertEquals("app/router navigate /search?q=blues",
                navigate.channel + " " + navigate.call.method + " " + navigate.call.arguments);
        int calls = dart.getCallsToDart().size();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH));
        assertEquals("a search without a query navigates nowhere", calls, dart.getCallsToDart().size());
        Uri suggestions = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        int saved = 0;
        // Polls up to 50 times at 50 ms intervals, about 2.5 s in total, so the saved query has
        // time to appear.
        for (int i = 0; i < 50 && saved == 0; i++, Thread.sleep(50)) {
            try (Cursor cursor = app.getContentResolver().query(suggestions, null, " ?", new String[] {"blues"}, null)) {
                saved = cursor.getCount();
            }
        }
        // Exactly one suggestion row matches "blues", the query of the intent delivered through
        // newIntent.
        assertEquals(1, saved);

        // The result is the input indices in sorted order: for "b", "A", "a" in English, "A" (1)
        // and "a" (2) sort before "b" (0).
        assertEquals(List.of(1, 2, 0), success(dart.invokeMethod("app/sort", "localeAwareSort",
                Map.of("languageCode", "en", "strings", List.of("b", "A", "a")))));
        // Without a languageCode, the sort fails with error code SRT001.
        assertEquals("SRT001", dart.invokeMethod("app/sort", "localeAwareSort", Map.of("strings", List.of())).errorCode);

        assertNull(success(dart.invokeMethod("app/activityChannel", "startActivity", null)));
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        // The startActivity method launches TestActivity and names the method in the "method"
        // extra.
        assertEquals(TestActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("startActivity", started.getStringExtra("method"));
        // Posted main-thread work runs before teardown, so it does not run against a destroyed
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
    }

    /** setState pushes to Dart since index from, as "key=value" with arrays spelled out. */
    static List<String> pushes(DartExecutor dart, int from) {
        // Each recorded call from index from on must be a setState whose argument map's first
        // entry is turned into "key=value"; int arrays are expanded, giving for example
        // favorites=[102, 101].
        List<String> list = new ArrayList<>();
        for (DartExecutor.DartCall call : dart.getCallsToDart().subList(from, dart.getCallsToDart().size())) {
            assertEquals("app/player setState", call.channel + " " + call.call.method);
            Map.Entry<?, ?> entry = ((Map<?, ?>) call.call.arguments).entrySet().iterator().next();
            list.add(entry.getKey() + "=" + (entry.getValue() instanceof int[] ? Arrays.toString((int[]) entry.getValue()) : entry.getValue()));
        }
        return list;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void playerChannelBeforeAndAfterTheControllerConnects() throws Exception {
        // A local directory server supplies the discovery data and stations the player loads;
        // trust() is called on it before the activity starts.
        DirectoryServer server = DirectoryServer.start();
        try {
            server.trust();
            // The activity is only created, not started, so the media controller has not connected
            // yet.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
            DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
            Map<String, Object> state = (Map<String, Object>) success(dart.invokeMethod("app/player", "init", null));
            // Before the connection, init returns a mediaItem key and a null state.
            assertTrue(state.containsKey("mediaItem") && state.get("state") == null);
            // Discovery and favorites updates succeed even before the connection; the push checked
            // after resume shows the favorites were passed on.
            assertNull(success(dart.invokeMethod("app/player", "updateDiscovery", Map.of("data", server.discovery("ua")))));
            assertNull(success(dart.invokeMethod("app/player", "updateFavorites", Map.of("playlist", List.of(102, 101)))));
            // stop needs a connected controller, so before the connection it fails with PLR001.
            assertEquals("PLR001", dart.invokeMethod("app/player", "stop", null).errorCode);

            // Starting and resuming binds the service registered in bindPlaybackService, and
            // idling lets the connection callbacks run.
            controller.start().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(pushes(dart, 0).toString(), pushes(dart, 0).contains("favorites=[102, 101]"));
            assertNull(success(dart.invokeMethod("app/player", "updateDiscovery", Map.of("data", server.discovery("pl")))));
            assertNull(success(dart.invokeMethod("app/player", "updateFavorites", Map.of("playlist", List.of(301)))));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(pushes(dart, 0).contains("favorites=[301]"));
            state = (Map<String, Object>) success(dart.invokeMethod("app/player", "init", null));
            // After the connection, init reports the favorites from the latest update as an int
            // array.
            assertArrayEquals(new int[] {301}, (int[]) state.get("favorites"));

            int from = dart.getCallsToDart().size();
            assertNull(success(dart.invokeMethod("app/player", "play", Map.of("item", Map.of("id", 101, "title", "Kyiv Wave")))));
            // A play item without an id is rejected with PLR002.
            assertEquals("PLR002", dart.invokeMethod("app/player", "play", Map.of("item", Map.of("title", "x"))).errorCode);
            assertNull(success(dart.invokeMethod("app/player", "setTimer", Map.of("duration", 600000L))));
            // Polls up to 100 times, idling the main looper and sleeping 20 ms each time, until a
            // timerStopTime push appears.
            for (int i = 0; i < 100 && !pushes(dart, from).toString().contains("timerStopTime=1"); i++, Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            List<String> pushed = pushes(dart, from);
            // The played item must be pushed as a mediaItem map that contains id 101.
            assertTrue(pushed.toString(), pushed.stream().anyMatch(p -> p.startsWith("mediaItem={") && p.contains("id=101")));
            assertTrue(pushed.toString(), pushed.stream().anyMatch(p -> p.startsWith("state=")));
            assertTrue(pushed.toString(), pushed.stream().anyMatch(p -> p.startsWith("timerStopTime=1")));

            from = dart.getCallsToDart().size();
            assertNull(success(dart.invokeMethod("app/player", "stop", null)));
            shadowOf(Looper.getMainLooper()).idle();
            // After stop, the pushes include state=1.
            assertTrue(pushes(dart, from).toString(), pushes(dart, from).contains("state=1"));
            controller.pause().stop().destroy();
        } finally {
            // Stopping the server in finally shuts it down even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void castButtonViewAndCastAvailablePush() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        // The platform view registered as "MediaRouteView" is a MediaRouteButton that uses the
        // remote playback selector.
        MediaRouteButton button = (MediaRouteButton) dart.createPlatformView("MediaRouteView", 1, null).getView();
        assertEquals(MediaRouteViewFactory.REMOTE_PLAYBACK_SELECTOR, button.getRouteSelector());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the fragment transaction commit, after which the discovery fragment is found
        // under its tag.
        assertTrue(controller.get().getSupportFragmentManager()
                .findFragmentByTag("com.renvezo.radiobox.MediaRouteView.DiscoveryFragment") != null);

        // A provider publishes a remote-playback route
        int from = dart.getCallsToDart().size();
        IntentFilter remote = new IntentFilter();
        // A remote playback control category makes the route match the button's remote playback
        // selector.
        remote.addCategory("android.media.intent.category.REMOTE_PLAYBACK");
        MediaRouteProvider provider = new MediaRouteProvider(app) {};
        MediaRouter.getInstance(app).addProvider(provider);
        // Publishing a descriptor with an enabled route "tv" is what lets the router see a route
        // available for cast.
        provider.setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder("tv", "TV").addControlFilter(remote).setEnabled(true).build())
                .build());
        shadowOf(Looper.getMainLooper()).idle();
        // castAvailable=true must not appear among the pushes made before the route was published.
        assertTrue(!pushes(dart, 0).subList(0, from).contains("castAvailable=true"));
        List<String> pushed = pushes(dart, from);
        // The last push after the route appears must be castAvailable=true.
        assertEquals("castAvailable=true", pushed.get(pushed.size() - 1));
        controller.pause().stop().destroy();
    }
}

package com.renvezo.application;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media.MediaBrowserServiceCompat;
import androidx.mediarouter.media.MediaRouter;

import com.google.firebase.FirebaseApp;
import com.renvezo.application.player.PlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.dart.DartExecutor;
import server.DirectoryServer;

/**
 * The program's start (README "Start"): the app launched under Robolectric against the stand-in
 * directory server, with the Dart side played for a short session through the Flutter stand-in.
 * Prints each call with its reply and each call the platform makes on Dart as it arrives.
 * Run with {@code mvn -B test -Dtest=StartSession}; surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionBridge.Session.class, SessionBridge.Controller.class, SessionBridge.Controls.class})
public class StartSession {
    final android.app.Application app = RuntimeEnvironment.getApplication();
    ServiceController<PlaybackService> service;
    DartExecutor dart;
    // Index of the next call to Dart to print; it persists across run calls, so each call is
    // printed once.
    int printed;

    /** Dart side: a platform channel call, printed with its reply. */
    void call(String channel, String method, Object arguments) {
        System.out.println("dart  " + dart.invokeMethod(channel, method, arguments));
        // A condition that is already true makes run do exactly one pass: deliver starts, advance
        // 20 ms, print.
        run(() -> true);
    }

    /** The device's part: runs the main looper and the clock, delivering service starts, until the condition holds (10 s at most). */
    void run(BooleanSupplier condition) {
        // The 10 s limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        do {
            Intent start;
            while ((start = shadowOf(app).getNextStartedService()) != null) service.get().onStartCommand(start, 0, 1);
            // Each pass moves the looper clock 20 ms, so delayed posts come due as the loop
            // repeats.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            List<DartExecutor.DartCall> calls = dart.getCallsToDart();
            for (; printed < calls.size(); printed++) System.out.println("host  " + calls.get(printed));
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
        if (!condition.getAsBoolean()) throw new AssertionError("what the session waits for did not arrive in 10 s");
    }

    /** Whether the latest setState of key pushed value (any non-null value for "*"). */
    boolean pushed(String key, Object value) {
        Object last = null;
        for (DartExecutor.DartCall c : dart.getCallsToDart())
            if (c.call.arguments instanceof Map && ((Map<?, ?>) c.call.arguments).containsKey(key)) last = ((Map<?, ?>) c.call.arguments).get(key);
        return "*".equals(value) ? last != null : value.equals(last);
    }

    @Test
    public void session() throws Exception {
        DirectoryServer server = DirectoryServer.start();
        server.trust();
        System.out.println("start directory server at " + server.domain());
        // Firebase Sessions binds a service of its own on activity starts: no binder under Robolectric
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, "com.google.firebase.sessions.SessionLifecycleService"));
        FirebaseApp.initializeApp(app); // as the manifest's FirebaseInitProvider would
        service = Robolectric.buildService(PlaybackService.class).create();
        // Binding to PlaybackService hands out this service's binder, so MainActivity's
        // MediaBrowser connects to the instance built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        dart = activity.get().getFlutterEngine().getDartExecutor();
        System.out.println("start " + app.getClass().getName() + ", MainActivity with its engine and plug-ins");
        // MainActivity's controller is set only once its MediaBrowser has connected.
        run(() -> activity.get().controller != null);
        System.out.println("start PlaybackService connected through MainActivity's MediaBrowser");

        call("app/application", "getInfo", null);
        call("app/player", "init", null);
        call("app/player", "updateDiscovery", Map.of("data", server.discovery("ua")));
        call("app/player", "updateFavorites", Map.of("playlist", List.of(102, 101)));
        call("app/player", "play", Map.of("item", Map.of("id", 101, "title", "Kyiv Wave", "genres", List.of("Pop", "Rock"),
                "description", "Hits all day"), "playlist", List.of(101, 102, 103)));
        run(() -> pushed("state", 3) && pushed("trackInfo", "*"));
        call("app/player", "setTimer", Map.of("duration", 600000));
        call("app/player", "stop", null);
        run(() -> pushed("state", 1));
        call("app/sort", "localeAwareSort", Map.of("languageCode", "uk", "strings", List.of("Київ", "Львів", "Дніпро", "Berlin")));
        call("app/router", "getInitialLink", null);

        // The activity goes first, then the service; the global MediaRouter is reset so its routes
        // do not carry into later tests.
        activity.pause().stop().destroy();
        service.destroy();
        MediaRouter.resetGlobalRouter();
        server.stop();
        System.out.println("end   the directory server served the stream /stream/101.wav " + server.requests("/stream/101.wav") + " time(s)");
    }
}

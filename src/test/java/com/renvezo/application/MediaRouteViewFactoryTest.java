package com.renvezo.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.IntentFilter;
import android.os.Looper;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;

@RunWith(RobolectricTestRunner.class)
public class MediaRouteViewFactoryTest {
    @Test
    public void createsCastButtonAndReportsRemoteRoutes() {
        FlutterFragmentActivity activity = Robolectric.buildActivity(FlutterFragmentActivity.class).setup().get();
        List<Boolean> available = new ArrayList<>();
        MediaRouteViewFactory factory = new MediaRouteViewFactory(activity, available::add);
        FlutterEngine engine = activity.getFlutterEngine();
        engine.getPlatformViewsController().getRegistry().registerViewFactory("MediaRouteView", factory);

        MediaRouteButton button = (MediaRouteButton) engine.getDartExecutor()
                .createPlatformView("MediaRouteView", 1, null).getView();
        assertEquals(MediaRouteViewFactory.REMOTE_PLAYBACK_SELECTOR, button.getRouteSelector());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager()
                .findFragmentByTag("com.renvezo.radiobox.MediaRouteView.DiscoveryFragment") != null);

        // A provider publishes a remote-playback route: availability turns true
        assertTrue(!available.contains(Boolean.TRUE));
        IntentFilter remote = new IntentFilter();
        remote.addCategory("android.media.intent.category.REMOTE_PLAYBACK");
        MediaRouteProvider provider = new MediaRouteProvider(activity) {};
        MediaRouter.getInstance(activity).addProvider(provider);
        provider.setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder("tv", "TV").addControlFilter(remote).setEnabled(true).build())
                .build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, available.get(available.size() - 1));

        factory.dispose();
        int reports = available.size();
        provider.setDescriptor(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reports, available.size());
        MediaRouter.resetGlobalRouter(); // it outlives the test's Android (Robolectric resets the platform router)
    }
}

/*
 * Tests the mediation-ads channel as Dart uses it. Each test sets up an activity with Firebase
 * started and calls initialize. The tests cover the interstitial and rewarded waterfalls, and
 * banner platform views. Each network's static loadError switch makes its loads fail, and @After
 * clears the switches. Replies that wait on ad callbacks stay pending until the main looper is
 * idled.
 */
package mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.provider.FirebaseInitProvider;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.sdk.InMobiSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * The ads channel as Dart calls it. AppLovin is the real SDK: it has no SDK key in the manifest and never
 * initialises here, so the waterfalls skip its entries. The other networks' stand-ins load unless a test sets
 * their loadError switch.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationAdsPluginTest {
    static final String CHANNEL = "com.renvezo/mediation_ads";

    FlutterFragmentActivity activity;
    DartExecutor dart;

    /**
     * Ad callbacks arrive as tasks on the main looper; this runs them.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    DartExecutor.Reply call(String method, Object args) {
        return dart.invokeMethod(CHANNEL, method, args);
    }

    @Before
    public void initialize() {
        // Robolectric starts no manifest provider by itself: Firebase (FirebaseRemoteConfig's source) starts as on a device
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.renvezo.radiobox.firebaseinitprovider");
        activity = Robolectric.buildActivity(FlutterFragmentActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        // initialize must complete at once with a null result and no error.
        DartExecutor.Reply init = call("initialize", Map.of("gdprApplies", true, "pangleConsent", true));
        assertTrue(init.toString(), init.done && init.errorCode == null && init.result == null);
        idle();
    }

    @After
    public void loadEverything() {
        // These switches are static, so a failure set in one test would otherwise carry into the
        // next.
        MobileAds.loadError = null;
        PAGSdk.loadError = null;
        InMobiSdk.loadError = null;
    }

    /** load (first network fails, the next loads) → show answering on dismiss → clear; all failing; empty order. */
    void fullscreenFlow(String kind, String codes, String order, Runnable failFirst, Runnable failSecond, Object reward) {
        assertEquals(codes + "001", call("load" + kind, Map.of("order", "")).errorCode);

        failFirst.run();
        DartExecutor.Reply load = call("load" + kind, Map.of("order", order));
        // The load stays pending until the queued ad callbacks are run by idle().
        assertFalse(load.done);
        idle();
        assertEquals(load.toString(), Boolean.TRUE, load.result);

        DartExecutor.Reply show = call("show" + kind, null);
        // show answers only once the ad is dismissed, which happens while the looper idles. The
        // answer is reward: null for interstitials, true for rewarded.
        assertFalse(show.done);
        idle();
        assertTrue(show.toString(), show.done && show.errorCode == null);
        assertEquals(reward, show.result);

        DartExecutor.Reply clear = call("clear" + kind, null);
        assertTrue(clear.toString(), clear.done && clear.errorCode == null);
        assertEquals(codes + "005", call("show" + kind, null).errorCode);

        // failFirst's switch is still set, so both networks now fail. In the interstitial order
        // the AppLovin entry is skipped, the next fails with 3 and the last with 20001, so the
        // load answers FALSE.
        failSecond.run();
        load = call("load" + kind, Map.of("order", order));
        idle();
        assertEquals(load.toString(), Boolean.FALSE, load.result);
    }

    @Test
    public void interstitialWaterfall() {
        fullscreenFlow("Interstitial", "IST", "AL_INTERSTITIAL_ZONE_ID,AM_INTERSTITIAL_UNIT_ID,PG_INTERSTITIAL_PLACEMENT_ID",
                () -> MobileAds.loadError = 3, () -> PAGSdk.loadError = 20001, null);
    }

    @Test
    public void rewardedWaterfall() {
        fullscreenFlow("Rewarded", "RWD", "PG_REWARDED_PLACEMENT_ID,AM_REWARDED_UNIT_ID",
                () -> PAGSdk.loadError = 20001, () -> MobileAds.loadError = 3, true);
    }

    @Test
    public void bannerViewsLoadThroughTheBannerWaterfall() {
        // With the first network in view 7's order giving no fill, the waterfall falls back to the
        // second.
        InMobiSdk.loadError = InMobiAdRequestStatus.StatusCode.NO_FILL;
        View banner = dart.createPlatformView("BannerView", 7,
                Map.of("order", "IM_BANNER_PLACEMENT_ID,PG_BANNER_320_50_PLACEMENT_ID", "color", 0xFF102030L)).getView();
        // A colour with alpha below 0x80 fits in 32 bits: Dart sends it as an Integer
        View nativeAd = dart.createPlatformView("BannerView", 8, Map.of("order", "AM_NATIVE2_UNIT_ID", "color", 0x40FFFFFF)).getView();
        float density = activity.getResources().getDisplayMetrics().density;
        // Both views get 360 × 300 dp layout params, converted to pixels with the display density.
        activity.addContentView(banner, new ViewGroup.LayoutParams(Math.round(360 * density), Math.round(300 * density)));
        activity.addContentView(nativeAd, new ViewGroup.LayoutParams(Math.round(360 * density), Math.round(300 * density)));
        idle();

        List<Object> pushed = new ArrayList<>();
        // Collects the calls the plug-in pushed to Dart on this channel, as method and arguments.
        for (DartExecutor.DartCall dartCall : dart.getCallsToDart()) {
            if (dartCall.channel.equals(CHANNEL)) pushed.add(List.of(dartCall.call.method, dartCall.call.arguments));
        }
        assertTrue(pushed.toString(), pushed.contains(List.of("bannerLoaded", Map.of("viewId", 7, "width", 320, "height", 50))));
        // View 8 reports -1 for width and height where view 7 reports 320 × 50.
        assertTrue(pushed.toString(), pushed.contains(List.of("bannerLoaded", Map.of("viewId", 8, "width", -1, "height", -1))));
        // Both colour forms, the Long and the Integer, end up as the same ARGB int on the
        // background.
        assertEquals(0xFF102030, ((ColorDrawable) banner.getBackground()).getColor());
        assertEquals(0x40FFFFFF, ((ColorDrawable) nativeAd.getBackground()).getColor());
        assertEquals(1, ((ViewGroup) banner).getChildCount());   // the Pangle banner; the InMobi one was removed
        NativeAdView adView = (NativeAdView) ((ViewGroup) nativeAd).getChildAt(0);   // its layout, filled in
        assertEquals("Ad", ((TextView) adView.getHeadlineView()).getText().toString());

        // Disposing view 7 removes its ad view.
        activity.getFlutterEngine().getPlatformViewsController().disposeView(7);
        assertEquals(0, ((ViewGroup) banner).getChildCount());
    }
}

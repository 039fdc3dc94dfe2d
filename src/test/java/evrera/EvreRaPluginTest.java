/*
 * Drives the consent-helper method channel the way Dart calls it, through
 * DartExecutor.invokeMethod, and checks the maps it answers. One test uses a full
 * FlutterFragmentActivity and walks the flow: info update, form, preferences read back, reset, and
 * an unknown method. The other uses a bare engine without an activity and expects error codes.
 */
package evrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugins.GeneratedPluginRegistrant;

@RunWith(RobolectricTestRunner.class)
public class EvreRaPluginTest {
    static final String CHANNEL = "com.renvezo/consent_helper";

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(DartExecutor.Reply reply) {
        // Checks that the reply completed with no error code and was implemented. The reply's
        // toString is the failure message.
        assertTrue(reply.toString(), reply.done && reply.errorCode == null && !reply.notImplemented);
        return (Map<String, Object>) reply.result;
    }

    @Test
    public void consentFlowThroughTheChannel() {
        Context context = RuntimeEnvironment.getApplication();
        // Gives Settings.Secure.ANDROID_ID a fixed value before the activity and its plug-ins
        // start.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd");
        // setup() runs the activity lifecycle, which creates the engine and registers the
        // plug-ins.
        DartExecutor dart = Robolectric.buildActivity(FlutterFragmentActivity.class).setup().get()
                .getFlutterEngine().getDartExecutor();

        Map<String, Object> info = map(dart.invokeMethod(CHANNEL, "requestInfoUpdate", Map.of("debugGeography", 1)));
        assertEquals(1, info.get("consentStatus"));   // REQUIRED in the plug-in's numbering
        assertEquals(true, info.get("isConsentFormAvailable"));
        assertEquals(true, info.get("gdprApplies"));

        // After showForm the status is 3.
        assertEquals(3, map(dart.invokeMethod(CHANNEL, "showForm", null)).get("consentStatus"));

        // getInfo derives its answer from these default SharedPreferences entries, which are
        // written here directly.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("IABTCF_PublisherConsent", "0000000001")
                .putString("IABTCF_TCString", "CPtc")
                .putString("IABTCF_VendorConsents", "0".repeat(332) + "1")
                .putString("IABTCF_AddtlConsent", "2~1301.3100").commit();
        info = map(dart.invokeMethod(CHANNEL, "getInfo", null));
        // The whole map must match, so any extra or missing key fails.
        assertEquals(Map.of("consentStatus", 3, "isConsentFormAvailable", true, "gdprApplies", true,
                "analytics", true, "tcString", "CPtc", "inMobi", true,
                "moPub", false, "appLovin", true, "mintegral", false, "pangle", true), info);

        // Outside the EEA no consent is needed; reset forgets everything
        info = map(dart.invokeMethod(CHANNEL, "requestInfoUpdate", Map.of("debugGeography", 2)));
        assertEquals(2, info.get("consentStatus"));
        // A successful reset answers with a null result.
        assertEquals(null, dart.invokeMethod(CHANNEL, "reset", null).result);
        // After reset only the status and form-availability keys remain.
        assertEquals(Map.of("consentStatus", 0, "isConsentFormAvailable", false),
                map(dart.invokeMethod(CHANNEL, "getInfo", null)));
        assertTrue(dart.invokeMethod(CHANNEL, "unknown", null).notImplemented);
    }

    @Test
    public void errorsWithoutActivityOrForm() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        // Plug-ins are registered on an engine that has no activity attached.
        GeneratedPluginRegistrant.registerWith(engine);
        DartExecutor dart = engine.getDartExecutor();
        // Both calls fail with the given error codes, even though their arguments are null.
        assertEquals("UMP001", dart.invokeMethod(CHANNEL, "requestInfoUpdate", null).errorCode);
        assertEquals("UMP004", dart.invokeMethod(CHANNEL, "showForm", null).errorCode);
    }
}

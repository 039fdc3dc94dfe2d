/*
 * Stand-in for Flutter's io.flutter.embedding.android.FlutterFragmentActivity: a FragmentActivity
 * that creates its FlutterEngine in onCreate, attaches it to itself and calls
 * configureFlutterEngine (whose default registers the app's plug-ins through
 * io.flutter.plugins.GeneratedPluginRegistrant, as Flutter does); on destroy it calls
 * cleanUpFlutterEngine, then detaches and destroys the engine. No Flutter UI is drawn.
 */
package io.flutter.embedding.android;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        flutterEngine.getPlugins().attachToActivity(this);
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(flutterEngine);
        flutterEngine.destroy();
        super.onDestroy();
    }

    /** Public here (protected in Flutter) so the Dart side can reach the engine. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (Exception e) {
            Log.w("GeneratedPluginsRegister", "Tried to automatically register plugins with FlutterEngine ("
                    + flutterEngine + ") but could not find or invoke the GeneratedPluginRegistrant.", e);
        }
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }
}

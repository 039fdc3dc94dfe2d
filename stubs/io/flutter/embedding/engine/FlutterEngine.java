/*
 * Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine: holds the DartExecutor (the
 * messenger to the Dart side, which a test or the start example plays), the platform views and
 * the plug-ins. No Dart VM runs.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final DartExecutor dartExecutor = new DartExecutor(platformViewsController);
    private final PluginRegistry pluginRegistry;

    public FlutterEngine(Context context) {
        pluginRegistry = new PluginRegistry(
                new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor,
                        platformViewsController.getRegistry()),
                platformViewsController);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    public void destroy() {
        pluginRegistry.detachFromActivity();
        pluginRegistry.removeAll();
    }
}

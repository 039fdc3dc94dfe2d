/*
 * Stand-in for Flutter's io.flutter.embedding.engine.plugins.PluginRegistry (the engine's plug-ins)
 * together with the part of its ActivityControlSurface that attaches the engine to its host
 * activity: adding a plug-in attaches it to the engine, and to the activity when there is one;
 * removing it detaches it again.
 */
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.platform.PlatformViewsController;

/**
 * A class here, while Flutter's PluginRegistry is an interface; Flutter keeps activity attachment
 * on the engine's ActivityControlSurface, which also forwards permission results, new intents and
 * config-change detaches that this stub lacks.
 */
public class PluginRegistry {
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final PlatformViewsController platformViewsController;
    private ActivityPluginBinding activityPluginBinding;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding pluginBinding,
                          PlatformViewsController platformViewsController) {
        this.pluginBinding = pluginBinding;
        this.platformViewsController = platformViewsController;
    }

    public void add(FlutterPlugin plugin) {
        if (has(plugin.getClass())) {
            Log.w("FlutterEngineCxnRegstry", "Plugin already added: " + plugin.getClass().getName());
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        // Only ActivityAware plug-ins get a second attachment; Flutter also attaches ServiceAware,
        // BroadcastReceiverAware and ContentProviderAware plug-ins to their components.
        if (plugin instanceof ActivityAware && activityPluginBinding != null) {
            ((ActivityAware) plugin).onAttachedToActivity(activityPluginBinding);
        }
    }

    public boolean has(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.containsKey(pluginClass);
    }

    public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.get(pluginClass);
    }

    public void remove(Class<? extends FlutterPlugin> pluginClass) {
        FlutterPlugin plugin = plugins.remove(pluginClass);
        if (plugin == null) {
            return;
        }
        if (plugin instanceof ActivityAware && activityPluginBinding != null) {
            ((ActivityAware) plugin).onDetachedFromActivity();
        }
        plugin.onDetachedFromEngine(pluginBinding);
    }

    public void removeAll() {
        for (Class<? extends FlutterPlugin> pluginClass : new ArrayList<>(plugins.keySet())) {
            remove(pluginClass);
        }
    }

    public void attachToActivity(Activity activity) {
        detachFromActivity();
        activityPluginBinding = () -> activity;
        platformViewsController.attach(activity);
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityPluginBinding);
            }
        }
    }

    public void detachFromActivity() {
        if (activityPluginBinding == null) {
            return;
        }
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        platformViewsController.detach();
        activityPluginBinding = null;
    }
}

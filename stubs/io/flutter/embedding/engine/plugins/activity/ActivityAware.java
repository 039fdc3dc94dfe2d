/*
 * Stand-in for Flutter's io.flutter.embedding.engine.plugins.activity.ActivityAware: a plug-in that
 * is told when the engine attaches to and detaches from its host activity.
 */
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}

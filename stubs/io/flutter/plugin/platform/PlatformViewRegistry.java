/*
 * Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewRegistry: where the platform
 * registers a PlatformViewFactory under the view type name Dart uses.
 */
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    /** Returns false when the name is taken already. */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}

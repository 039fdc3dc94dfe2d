/*
 * Stand-in for Flutter's io.flutter.plugin.platform.PlatformView: an Android view embedded in the
 * Flutter UI, created by a PlatformViewFactory and disposed when Dart drops it.
 */
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    default void onFlutterViewAttached(View flutterView) {}

    default void onFlutterViewDetached() {}

    void dispose();

    default void onInputConnectionLocked() {}

    default void onInputConnectionUnlocked() {}
}

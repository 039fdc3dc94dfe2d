/*
 * Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewsController: holds the registry of
 * view factories and creates a platform view when Dart asks for one by type name, with its creation
 * params encoded on the Dart side and decoded by the factory's codec. Views are made with the
 * activity's context once the engine is attached to an activity.
 */
package io.flutter.plugin.platform;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private Context context;

    public PlatformViewRegistry getRegistry() {
        return (viewTypeId, factory) -> {
            if (factories.containsKey(viewTypeId)) {
                return false;
            }
            factories.put(viewTypeId, factory);
            return true;
        };
    }

    public void attach(Context context) {
        this.context = context;
    }

    public void detach() {
        context = null;
    }

    /** Dart side: creates view viewId of the registered type; encodedParams as Dart encoded them. */
    public PlatformView createView(String viewType, int viewId, ByteBuffer encodedParams) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
        }
        if (context == null || views.containsKey(viewId)) {
            throw new IllegalStateException("Cannot create platform view " + viewId);
        }
        Object args = encodedParams == null ? null : factory.getCreateArgsCodec().decodeMessage(encodedParams);
        PlatformView view = factory.create(context, viewId, args);
        views.put(viewId, view);
        return view;
    }

    /** Dart side: drops view viewId. */
    public void disposeView(int viewId) {
        PlatformView view = views.remove(viewId);
        if (view != null) {
            view.dispose();
        }
    }
}

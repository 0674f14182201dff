/*
 * Stand-in for the Flutter embedding's PlatformViewsController (host). It answers the Dart side's
 * "create" and "dispose" calls on the flutter/platform_views channel: create takes id, viewType
 * and params (bytes in the factory's codec) and builds the view through the registered factory;
 * resize takes id, width and height and lays the view out at that size.
 */
package io.flutter.plugin.platform;

import android.content.Context;
import android.util.SparseArray;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final SparseArray<PlatformView> views = new SparseArray<>();
    private final PlatformViewRegistry registry = (type, factory) -> {
        if (factories.containsKey(type)) {
            return false;
        }
        factories.put(type, factory);
        return true;
    };

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public PlatformView getPlatformViewById(int id) {
        return views.get(id);
    }

    public void attach(Context context, BinaryMessenger messenger) {
        new MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler((call, result) -> {
            Map<?, ?> args = call.arguments();
            int id = ((Number) args.get("id")).intValue();
            // Only create, resize and dispose are answered here, and every other method gets
            // notImplemented, where Flutter's controller also handles touch, offset, setDirection
            // and clearFocus. Create also ignores the direction and size that the embedding reads.
            if (call.method.equals("create")) {
                PlatformViewFactory factory = factories.get(args.get("viewType"));
                if (factory == null) {
                    result.error("error", "unknown view type " + args.get("viewType"), null);
                    return;
                }
                if (views.get(id) != null) {
                    result.error("error", "view id " + id + " is in use", null);
                    return;
                }
                byte[] params = (byte[]) args.get("params");
                Object creationArgs = params == null ? null
                        : factory.getCreateArgsCodec().decodeMessage(ByteBuffer.wrap(params));
                views.put(id, factory.create(context, id, creationArgs));
                result.success(id);
            } else if (call.method.equals("resize")) {
                // The engine lays the view out at the size Dart gives (logical pixels times density).
                PlatformView view = views.get(id);
                if (view == null) {
                    result.error("error", "no view with id " + id, null);
                    return;
                }
                float density = context.getResources().getDisplayMetrics().density;
                int width = Math.round(((Number) args.get("width")).floatValue() * density);
                int height = Math.round(((Number) args.get("height")).floatValue() * density);
                android.view.View v = view.getView();
                v.measure(android.view.View.MeasureSpec.makeMeasureSpec(width, android.view.View.MeasureSpec.EXACTLY),
                        android.view.View.MeasureSpec.makeMeasureSpec(height, android.view.View.MeasureSpec.EXACTLY));
                v.layout(0, 0, width, height);
                Map<String, Object> size = new HashMap<>();
                size.put("width", args.get("width"));
                size.put("height", args.get("height"));
                result.success(size);
            } else if (call.method.equals("dispose")) {
                PlatformView view = views.get(id);
                views.remove(id);
                if (view != null) {
                    view.dispose();
                }
                // The embedding replies to dispose with null, while this stub replies true or
                // false depending on whether the id held a view.
                result.success(view != null);
            } else {
                result.notImplemented();
            }
        });
    }

    public void onDetachedFromJNI() {
        for (int i = 0; i < views.size(); i++) {
            views.valueAt(i).dispose();
        }
        views.clear();
    }
}

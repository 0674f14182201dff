/* Stand-in for the Flutter embedding's PlatformView (host): a native view shown inside Flutter. */
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();

    /** Called when the Flutter view hosting this platform view is attached; nothing by default. */
    default void onFlutterViewAttached(View flutterView) {
    }

    default void onFlutterViewDetached() {
    }

    default void onInputConnectionLocked() {
    }

    default void onInputConnectionUnlocked() {
    }
}

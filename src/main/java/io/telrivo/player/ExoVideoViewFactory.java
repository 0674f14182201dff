/*
 * Lets Flutter create native video platform views of type telrivo/exoplayer/view. Creation arguments
 * are decoded with the standard message codec. Each view is an ExoVideoPlatformView that receives
 * the messenger given to this factory.
 */
package io.telrivo.player;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

public final class ExoVideoViewFactory extends PlatformViewFactory {

    public static final ViewFactoryCompanion Companion = new ViewFactoryCompanion();
    public static final String VIEW_TYPE = "telrivo/exoplayer/view";
    private final BinaryMessenger messenger;

    public ExoVideoViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Arguments that are not a Map, null included, reach the view as null instead of failing.
        return new ExoVideoPlatformView(context, viewId, args instanceof Map ? (Map) args : null, this.messenger);
    }
}

/*
 * Registers handlers for the wakelock toggle and isEnabled calls on two messenger channels that
 * share one message codec built from ValueFactory(0).
 */
package unnamed;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class WakelockApiSetup {
    public static final WakelockApiSetup INSTANCE = new WakelockApiSetup();
    /**
     * Shared by both channels; messageCodec.getValue() is cast to MessageCodec for each channel.
     */
    public static final Lazy messageCodec = LazyKt.lazy(new ValueFactory(0));

    public static final void setUp(WakelockApiSetup wakelockApiSetup, BinaryMessenger binaryMessenger, WakelockPlusApi api) {
        wakelockApiSetup.getClass();
        Intrinsics.checkNotNullParameter(binaryMessenger, "binaryMessenger");
        String str = "";
        // The suffix stays empty, so each channel name is the bare base string.
        if (!"".isEmpty()) {
            str = ".".concat("");
        }
        BasicMessageChannel<Object> toggleChannel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.toggle".concat(str), (MessageCodec<Object>) messageCodec.getValue(), null);
        // With an api, toggle gets a WakelockMessageHandler with 0 and isEnabled one with 1;
        // without one, null is passed to setMessageHandler on each channel.
        if (api != null) {
            toggleChannel.setMessageHandler(new WakelockMessageHandler(api, 0));
        } else {
            toggleChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> isEnabledChannel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.isEnabled".concat(str), (MessageCodec<Object>) messageCodec.getValue(), null);
        if (api != null) {
            isEnabledChannel.setMessageHandler(new WakelockMessageHandler(api, 1));
            return;
        }
        isEnabledChannel.setMessageHandler(null);
    }
}

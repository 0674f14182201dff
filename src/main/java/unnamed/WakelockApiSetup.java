/*
 * Registers handlers for the wakelock toggle and isEnabled calls on two messenger channels that
 * share one message codec built from ValueFactory(0).
 */
package unnamed;

import u5.Intrinsics;

public final class WakelockApiSetup {
    public static final WakelockApiSetup INSTANCE = new WakelockApiSetup();
    /**
     * Shared by both channels; messageCodec.a() is cast to a5.o_2 for each channel.
     */
    public static final j5.e_2 messageCodec = new j5.e_2(new ValueFactory(0));

    public static final void setUp(WakelockApiSetup wakelockApiSetup, a5.g_2 binaryMessenger, i4.b_2 api) {
        wakelockApiSetup.getClass();
        Intrinsics.checkNotNullParameter(binaryMessenger, "binaryMessenger");
        String str = "";
        // The suffix stays empty, so each channel name is the bare base string.
        if (!"".isEmpty()) {
            str = ".".concat("");
        }
        a5.d_2 toggleChannel = new a5.d_2(binaryMessenger, StringUtil.concat("dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.toggle", str), (a5.o_2) messageCodec.a(), null);
        // With an api, toggle gets a WakelockMessageHandler with 0 and isEnabled one with 1;
        // without one, null is passed to B on each channel.
        if (api != null) {
            toggleChannel.B(new WakelockMessageHandler(api, 0));
        } else {
            toggleChannel.B(null);
        }
        a5.d_2 isEnabledChannel = new a5.d_2(binaryMessenger, StringUtil.concat("dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.isEnabled", str), (a5.o_2) messageCodec.a(), null);
        if (api != null) {
            isEnabledChannel.B(new WakelockMessageHandler(api, 1));
            return;
        }
        isEnabledChannel.B(null);
    }
}

/*
 * Answers install-permission queries over the app_updater method channel. The constructor
 * registers a MethodCallRouter as the channel's handler. reportStatus later completes whatever
 * result is stored in pendingResult with a map of opened, granted and unavailable, then clears the
 * channel handler.
 */
package io.telrivo.player;

import android.os.Build;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

/**
 * {@code io.telrivo.player/app_updater} channel host: reports whether the app may
 * request package installs ({@code REQUEST_INSTALL_PACKAGES}) to a pending result.
 */
public final class InstallPermissionHandler {
    public final io.flutter.plugin.common.MethodChannel channel;
    public final MainActivity activity;
    public io.flutter.plugin.common.MethodChannel.Result pendingResult;

    public InstallPermissionHandler(MainActivity activity, io.flutter.plugin.common.BinaryMessenger messenger) {
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.activity = activity;
        this.channel = new io.flutter.plugin.common.MethodChannel(messenger, "io.telrivo.player/app_updater");
        this.channel.setMethodCallHandler(new MethodCallRouter(0, this));
    }

    // Below API 26 there is no per-app install grant; always allowed.
    public final boolean canRequestInstalls() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        Object result;
        try {
            result = activity.getPackageManager().canRequestPackageInstalls();
        } catch (Throwable e) {
            // A throw is turned into a value by kotlin.ResultKt.createFailure. Any Result.Failure
            // instance reads as false;
            // otherwise the Boolean is returned.
            result = kotlin.ResultKt.createFailure(e);
        }
        return (Boolean) (result instanceof kotlin.Result.Failure ? Boolean.FALSE : result);
    }

    // Resolves a pending result with the current grant state and detaches the channel handler.
    public final void reportStatus() {
        io.flutter.plugin.common.MethodChannel.Result result = pendingResult;
        // Cleared before replying, so a second call cannot complete the same result twice.
        pendingResult = null;
        if (result != null) {
            try {
                Pair[] pairs = new Pair[3];
                pairs[0] = new Pair("opened", Boolean.TRUE);
                pairs[1] = new Pair("granted", canRequestInstalls());
                pairs[2] = new Pair("unavailable", Boolean.FALSE);
                // opened is always true and unavailable always false; only granted reflects the
                // current state.
                result.success(kotlin.collections.MapsKt.mapOf(pairs));
            } catch (Throwable e) {
                kotlin.ResultKt.createFailure(e);
            }
        }
        // Runs even when there was no pending result.
        channel.setMethodCallHandler(null);
    }
}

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
    public final a5.t_2 channel;
    public final MainActivity activity;
    public a5.q_2 pendingResult;

    public InstallPermissionHandler(MainActivity activity, i.l messenger) {
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.activity = activity;
        this.channel = new a5.t_2(messenger, "io.telrivo.player/app_updater");
        this.channel.b(new MethodCallRouter(0, this));
    }

    // Below API 26 there is no per-app install grant; always allowed.
    public final boolean canRequestInstalls() {
        if (Build.VERSION.SDK_INT < 26) return true;
        Object result;
        try {
            result = activity.getPackageManager().canRequestPackageInstalls();
        } catch (Throwable e) {
            // A throw is turned into a value by b_2.y. Any j5.c_2 instance reads as false;
            // otherwise the Boolean is returned.
            result = android.support.v4.media.session.b_2.y(e);
        }
        Boolean flag = Boolean.FALSE;
        return (Boolean) (result instanceof j5.c_2 ? flag : result);
    }

    // Resolves a pending result with the current grant state and detaches the channel handler.
    public final void reportStatus() {
        a5.q_2 result = pendingResult;
        // Cleared before replying, so a second call cannot complete the same result twice.
        pendingResult = null;
        if (result != null) {
            try {
                Boolean opened = true;
                Pair[] pairs = new Pair[3];
                pairs[0] = new Pair("opened", opened);
                Boolean grant = canRequestInstalls();
                pairs[1] = new Pair("granted", grant);
                Boolean unavail = false;
                pairs[2] = new Pair("unavailable", unavail);
                // opened is always true and unavailable always false; only granted reflects the
                // current state.
                result.c(k5.o_2.h0(pairs));
            } catch (Throwable e) {
                android.support.v4.media.session.b_2.y(e);
            }
        }
        // Runs even when there was no pending result.
        channel.b(null);
    }
}

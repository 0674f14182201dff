/*
 * Runnable that carries one piece of work chosen by kind, with two untyped slots whose meaning
 * depends on the kind. Kind 8 lists the installed external players of an ExternalPlayerLauncher
 * (first) off the main thread and answers the parked channel result (second) on the UI thread.
 */
package io.telrivo.player;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

public final class ReadReply implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public ReadReply(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 8: {
                ExternalPlayerLauncher launcher = (ExternalPlayerLauncher) this.first;
                MethodChannel.Result result = (MethodChannel.Result) this.second;
                Object players;
                try {
                    players = launcher.listPlayers();
                } catch (Throwable e) {
                    Log.w("telrivo", "external player list failed", e);
                    players = e;
                }
                final Object outcome = players;
                // Channel results are answered on the main thread.
                launcher.activity.runOnUiThread(() -> {
                    if (outcome instanceof Throwable) {
                        result.error("list_failed", ((Throwable) outcome).getMessage(), null);
                    } else {
                        result.success(outcome);
                    }
                });
                return;
            }
            default:
                return;
        }
    }
}

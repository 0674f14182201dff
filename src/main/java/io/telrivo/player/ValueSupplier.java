/*
 * Supplies a value chosen by kind. Kind 0 asks whether the target ForwardPreCacher is cancelled,
 * kind 1 reads AudioBypass.positionMs and scales it by 1000, and any other kind opens the
 * trace stream of an ApplicationExitInfo.
 */
package io.telrivo.player;

import android.app.ApplicationExitInfo;

public final class ValueSupplier implements kotlin.jvm.functions.Function0 {

    public final java.lang.Object target;
    public final int kind;

    @java.lang.Override
    public java.lang.Object invoke() {
        switch (kind) {
            case 0: {
                return ExoVideoPlatformView.ForwardPreCacher.isCancelled((ExoVideoPlatformView.ForwardPreCacher) target);
            }
            case 1: {
                long longValue = ((AudioBypass) target).positionMs.get();
                // A negative position becomes 0; for example, -5 gives 0, and 2500 gives 2500000.
                long clamped = longValue >= 0 ? longValue : 0;
                return java.lang.Long.valueOf(clamped * 1000L);
            }
            default: {
                ApplicationExitInfo exitInfo = (ApplicationExitInfo) target;
                Object traceInputStream;
                try {
                    traceInputStream = exitInfo.getTraceInputStream();
                } catch (Throwable e) {
                    traceInputStream = kotlin.ResultKt.createFailure(e);
                }
                // When getTraceInputStream throws, the error goes to ResultKt.createFailure, and a
                // Result.Failure yields null instead of a stream.
                return traceInputStream instanceof kotlin.Result.Failure ? null : traceInputStream;
            }
        }
    }

    public ValueSupplier(int kind, java.lang.Object target) {
        this.kind = kind;
        this.target = target;
    }
}

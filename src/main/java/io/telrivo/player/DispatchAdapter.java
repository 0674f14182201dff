/*
 * Routes a two-argument call by kind: 0 enqueues a chunk on an AudioBypass from two Long
 * arguments, and any other kind writes a string id and its list of lines through an EventBridge.
 */
package io.telrivo.player;

import java.util.List;

public final class DispatchAdapter implements kotlin.jvm.functions.Function2 {
    public final int kind;
    public final Object target;

    public DispatchAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // kind and target must agree, since a mismatched pair fails at the cast with a
        // ClassCastException, and so do arguments of the wrong type.
        switch (this.kind) {
            case 0:
                AudioBypass audioBypass = (AudioBypass) this.target;
                audioBypass.enqueueChunk((Long) obj, (Long) obj2);
                return kotlin.Unit.INSTANCE;
            default:
                HangLog bridge = (HangLog) this.target;
                String id = (String) obj;
                List lines = (List) obj2;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(lines, "lines");
                try {
                    bridge.writeHang(id, lines);
                } catch (Throwable th) {
                    // A Throwable from writeHang goes to ResultKt.createFailure, and if that call returns, the
                    // method returns the same value as the kind 0 path.
                    kotlin.ResultKt.createFailure(th);
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}

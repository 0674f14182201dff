/*
 * Single-argument Kotlin callback whose action depends on kind, with first and second holding the
 * values captured for that kind. Kind 0 unboxes and ignores its Integer argument, sets a captured
 * long to -1 and sets the lead controller's lastState to 0. Any other kind passes a List argument,
 * together with the captured MainActivity and a5.s_2 value, to MainActivity.handleListResult and
 * returns its result.
 */
package io.telrivo.player;

import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class CallbackAdapter implements Function1 {

    public final int kind;
    public final Object first;
    public final Object second;

    public CallbackAdapter(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                Ref.LongRef longRef = (Ref.LongRef) this.first;
                ControllerHost controllerHost = (ControllerHost) this.second;
                ((Integer) obj).intValue();
                longRef.element = -1L;
                controllerHost.leadController.lastState = 0;
                return Unit.INSTANCE;
            default:
                MainActivity mainActivity = (MainActivity) this.first;
                a5.s_2 methodResult = (a5.s_2) this.second;
                return MainActivity.handleListResult(mainActivity, methodResult, (List) obj);
        }
    }
}

/*
 * Implements t5.l.b as one of five operations chosen by kind, casting target and the argument to
 * the types that operation needs. Kind 0 precaches, 1 formats a byte, 2 handles an error, 3 runs
 * on the main thread, and any other kind posts to a handler.
 */
package io.telrivo.player;

import java.util.Arrays;

import kotlin.Unit;

public final class DispatchingFunction implements t5.l {

    public final java.lang.Object target;
    public final int kind;

    public DispatchingFunction(int kind, java.lang.Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public java.lang.Object b(java.lang.Object obj) {
        switch (kind) {
            case 0: {
                return ExoVideoPlatformView.ForwardPreCacher.precacheFrom(
                        (ExoVideoPlatformView.ForwardPreCacher) target, (Long) obj);
            }
            case 1: {
                // Formats target[index] as two lowercase hex digits. Masking with 0xff turns byte
                // -1 into 255, so it prints "ff" with no sign.
                int index = ((Integer) obj).intValue();
                Object[] objArr = {Integer.valueOf(((byte[]) target)[index] & 0xff)};
                return String.format("%02x", Arrays.copyOf(objArr, 1));
            }
            case 2: {
                return ExoVideoPlatformView.handleError((String) target, (Exception) obj);
            }
            case 3: {
                return MainActivity.runOnMainThread((MainActivity) target, (Runnable) obj);
            }
            default: {
                Runnable runnable = (Runnable) obj;
                ((PreviewController) target).handler.post(runnable);
                // The runnable is only posted, not awaited, and Unit.INSTANCE is returned.
                return Unit.INSTANCE;
            }
        }
    }
}

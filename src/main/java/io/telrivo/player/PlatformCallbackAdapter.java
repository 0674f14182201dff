/*
 * Two-argument callback in which kind picks one of three ExoVideoPlatformView static calls. It
 * casts or unboxes each argument to the type that call expects and returns the call's result. Kind
 * 0 takes two Longs, kind 1 a Runnable and a Long, and any other kind a String and a Boolean.
 * Arguments of the wrong type throw ClassCastException, and a null Long or Boolean throws
 * NullPointerException on unboxing.
 */
package io.telrivo.player;

/** Two-argument callback that forwards, by kind, to the matching ExoVideoPlatformView static helper. */
public final class PlatformCallbackAdapter implements t5.p_2 {
    public final int kind;
    public final ExoVideoPlatformView platformView;

    public PlatformCallbackAdapter(ExoVideoPlatformView platformView, int kind) {
        this.kind = kind;
        this.platformView = platformView;
    }

    @Override
    public final Object i(Object first, Object second) {
        switch (this.kind) {
            case 0:
                return ExoVideoPlatformView.ForwardPreCacher.logContentLengthChange(this.platformView, ((Long) first).longValue(), ((Long) second).longValue());
            case 1:
                return ExoVideoPlatformView.scheduleDelayed(this.platformView, (Runnable) first, ((Long) second).longValue());
            default:
                return ExoVideoPlatformView.setGlOutputMode2(this.platformView, (String) first, ((Boolean) second).booleanValue());
        }
    }
}

/*
 * Builds a table indexed by BypassMode ordinal that holds case numbers 1, 2 and 3 for ordinals 0
 * to 2; any further ordinals stay 0.
 */
package io.telrivo.player;

/**
 * Maps {@link BypassMode} ordinals to switch case labels.
 */
public abstract class SwitchMapHolder {
    public static final int[] $SwitchMap$io$telrivo$player$BypassMode;

    static {
        int[] map = new int[BypassMode.values().length];
        try {
            map[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[2] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$io$telrivo$player$BypassMode = map;
    }
}

/*
 * Lists three HLS override choices, NONE first; ordinals follow declaration order.
 */
package io.telrivo.player;

public enum HlsOverrideMode {
    NONE,
    FORCE_HLS,
    FORCE_PROGRESSIVE
}

/*
 * Lists four video output modes; ordinals follow declaration order.
 */
package io.telrivo.player;

public enum VideoOutputMode {
    DIRECT,
    DOVI_P5,
    HDR_PQ_SDR,
    HDR_HLG_SDR
}

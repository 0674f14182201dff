/*
 * Three named decoder modes, declared as constants with no fields or methods.
 */
package io.telrivo.player;

public enum DecoderMode {
    DISABLED_AFTER_VIDEO_RECOVERY,
    SINGLE_INSTANCE_HARDWARE_DECODER,
    NO_SOFTWARE_VIDEO_DECODER,
}

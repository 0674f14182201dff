/*
 * Three constants with no fields: NONE, SETTLE and HOLD_UNTIL_PLAY.
 */
package io.telrivo.player;

public enum PlaybackAction {
    NONE,
    SETTLE,
    HOLD_UNTIL_PLAY
}

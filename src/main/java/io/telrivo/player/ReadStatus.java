/*
 * Two-state outcome with no fields: CONTINUE or END_OF_INPUT.
 */
package io.telrivo.player;

public enum ReadStatus {
    CONTINUE,
    END_OF_INPUT
}

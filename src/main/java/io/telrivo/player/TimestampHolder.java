/*
 * Shared by reference so several code paths can update one long; access is unsynchronized.
 */
package io.telrivo.player;

/**
 * Mutable holder for a single long value.
 */
public final class TimestampHolder {
    public long value;
}

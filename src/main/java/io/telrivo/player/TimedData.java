/*
 * Holds a microsecond timestamp and its payload in two final fields, with no behavior beyond
 * construction.
 */
package io.telrivo.player;

/** A payload paired with its timestamp. */
public final class TimedData {
    public final long timeUs;
    public final o0.c_2 payload;

    public TimedData(long timeUs, o0.c_2 payload) {
        this.timeUs = timeUs;
        this.payload = payload;
    }
}

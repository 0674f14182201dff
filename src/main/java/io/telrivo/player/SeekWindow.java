/*
 * ChunkEvent carrying a start and an end bound, both in microseconds.
 */
package io.telrivo.player;

public final class SeekWindow extends ChunkEvent {
    public final long startUs;
    public final long endUs;

    public SeekWindow(long startUs, long endUs) {
        this.startUs = startUs;
        this.endUs = endUs;
    }
}

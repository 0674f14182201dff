/*
 * ChunkEvent carrying an epoch and a session id.
 */
package io.telrivo.player;

public final class SeekWindow extends ChunkEvent {
    public final long epoch;
    public final long sessionId;

    public SeekWindow(long epoch, long sessionId) {
        this.epoch = epoch;
        this.sessionId = sessionId;
    }
}

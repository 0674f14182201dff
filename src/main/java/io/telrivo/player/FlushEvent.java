/*
 * Queue marker for a seek: the bypass epoch it belongs to, the session id the native flush is for
 * and the playback anchor in milliseconds that the worker reports with its flush event.
 */
package io.telrivo.player;

public final class FlushEvent extends ChunkEvent {
    public final long epoch;
    public final long sessionId;
    public final long seekPtsMs;

    public FlushEvent(long epoch, long sessionId, long seekPtsMs) {
        this.epoch = epoch;
        this.sessionId = sessionId;
        this.seekPtsMs = seekPtsMs;
    }
}

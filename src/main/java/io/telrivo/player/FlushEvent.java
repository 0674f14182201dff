/*
 * Queue marker for a seek: the bypass epoch it belongs to, the requested position in microseconds
 * and the playback anchor in milliseconds that the worker reports with its flush event.
 */
package io.telrivo.player;

public final class FlushEvent extends ChunkEvent {
    public final long epoch;
    public final long ptsUs;
    public final long seekPtsMs;

    public FlushEvent(long epoch, long ptsUs, long seekPtsMs) {
        this.epoch = epoch;
        this.ptsUs = ptsUs;
        this.seekPtsMs = seekPtsMs;
    }
}

/*
 * Holds the dropped, decoded and queued frame counts and the last render time as AtomicLong
 * values, so they can be updated without a lock. It also keeps the two collaborators passed in, a
 * ValueFactory, and a ByteCountingListener built over this instance.
 */
package io.telrivo.player;

import java.util.concurrent.atomic.AtomicLong;

public final class FrameCounters {
    public final AtomicLong droppedFrames;
    public final AtomicLong decodedFrames;
    public final AtomicLong queuedFrames;
    public final AtomicLong lastRenderTimeUs;
    /** Bytes read from local (non-network) sources, added to by handler. */
    public final AtomicLong localBytesRead = new AtomicLong(0L);
    public final ByteCountingListener handler;
    public final kotlin.jvm.functions.Function0 executor;
    public final kotlin.jvm.functions.Function0 sink;
    public final kotlin.jvm.functions.Function1 clock;

    /**
     * The Clock argument is stored in the field sink, and the FrameProcessor argument in the field
     * clock.
     */
    public FrameCounters(kotlin.jvm.functions.Function0 sink, kotlin.jvm.functions.Function1 clock) {
        this.executor = new unnamed.ValueFactory(6);
        this.sink = sink;
        this.clock = clock;
        this.droppedFrames = new AtomicLong(0L);
        this.decodedFrames = new AtomicLong(0L);
        this.queuedFrames = new AtomicLong(0L);
        // Starts at Long.MIN_VALUE rather than 0, so a real time of 0 stays distinct from the
        // initial value.
        this.lastRenderTimeUs = new AtomicLong(Long.MIN_VALUE);
        // Created last, so the listener receives this instance only after every other field has
        // been assigned.
        this.handler = new ByteCountingListener(this);
    }
}

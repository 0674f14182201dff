/*
 * Holds the executors, cache store and clock given at construction, and tracks FrameSubmitters
 * whose buffers are still outstanding in a set guarded by lock.
 */
package io.telrivo.player;

import java.util.LinkedHashSet;

public final class PendingBufferTracker {

    public final CueListener primaryExecutor;
    public final CueListener secondaryExecutor;
    public final CueListener tertiaryExecutor;
    public final Object cacheStore;
    public final kotlin.jvm.functions.Function0 clock;
    public final java.lang.Object lock;
    public volatile boolean released;
    /**
     * Insertion-ordered and free of duplicates; touch it only while holding lock.
     */
    public final LinkedHashSet<FrameSubmitter> pendingBuffers;

    public PendingBufferTracker(CueListener primaryExecutor,
                                CueListener secondaryExecutor, Object cacheStore,
                                CueListener tertiaryExecutor, kotlin.jvm.functions.Function0 clock) {
        this.primaryExecutor = primaryExecutor;
        this.secondaryExecutor = secondaryExecutor;
        this.cacheStore = cacheStore;
        this.tertiaryExecutor = tertiaryExecutor;
        this.clock = clock;
        this.lock = new java.lang.Object();
        this.pendingBuffers = new LinkedHashSet<>();
    }

    /** Removes [ownsContent] from the pending set and returns the result of submitting the buffer to it. */
    public boolean completeBuffer(FrameSubmitter ownsContent, byte[] buffer) {
        synchronized (lock) {
            pendingBuffers.remove(ownsContent);
        }
        // Runs after the lock is released, so other threads can use the set during submit. An
        // entry already absent is simply not removed, and submit still runs.
        return ownsContent.submit(buffer);
    }

    /**
     * Used on a capture timeout: drops [request] from the pending set and takes its submit latch
     * so no late frame is delivered. Returns true only when the request was still pending and
     * unanswered, in which case the caller reports the failure; [buffer] is not delivered.
     */
    public boolean clearIfCurrent(FrameSubmitter request, byte[] buffer) {
        synchronized (lock) {
            if (!pendingBuffers.remove(request)) return false;
        }
        return request.submitted.compareAndSet(false, true);
    }

}

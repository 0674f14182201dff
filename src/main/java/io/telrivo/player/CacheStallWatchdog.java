/*
 * Runs each time a cache-side loader waits for data, and decides whether to keep waiting or to
 * fail. It throws a playback exception when the loader has stopped, the thread is interrupted, or
 * the loader's generation differs from the caller's snapshot. Otherwise it measures the stall from
 * a start time kept in a shared reference, waits with growing backoff while the stall is within
 * its limit, and throws a read exception once the limit passes. The backoff level lives in the
 * loader's lead controller, so it carries over between calls.
 */
package io.telrivo.player;

import j5.Unit;
import t5.Function2;
import u5.LongRef;

public final class CacheStallWatchdog implements Function2 {
    public final CacheSideLoader owner;
    public final LongRef baselineSnapshot;
    public final LongRef generationSnapshot;

    public CacheStallWatchdog(CacheSideLoader owner, LongRef generationSnapshot, LongRef baselineSnapshot) {
        this.owner = owner;
        this.generationSnapshot = generationSnapshot;
        this.baselineSnapshot = baselineSnapshot;
    }

    @Override
    public final Object invoke(Object lastRead, Object probe) {
        try {
            CacheSideLoader cacheSideLoader = this.owner;
            boolean isProbe = (Boolean) probe;
            LongRef userSeek = this.generationSnapshot;
            LongRef stallStart = this.baselineSnapshot;

            if (!cacheSideLoader.active || Thread.currentThread().isInterrupted()) {
                throw new LoadAbortedException("stopped");
            }
            if (cacheSideLoader.generation.get() != userSeek.element) {
                throw new LoadAbortedException("generation changed");
            }

            long nowMs = ((Number) cacheSideLoader.clock.invoke()).longValue();
            // A negative start marks the first call of a stall. The current clock reading becomes
            // its start, and the shared reference keeps it for later calls.
            if (stallStart.element < 0) {
                stallStart.element = nowMs;
            }
            long stalledMs = nowMs - stallStart.element;
            // A clock that goes backwards gives a duration of 0 rather than a negative one.
            if (stalledMs < 0) {
                stalledMs = 0;
            }

            // Probes time out after 2 s; reads stall out after 6 s unless data is still arriving.
            boolean isConservative = isProbe ? stalledMs < 2000L
                    : (cacheSideLoader.buffering && cacheSideLoader.lastReadUs.get() > cacheSideLoader.startUs.get())
                            ? true
                            : stalledMs < 6000L;

            // For example, a read stalled for 6500 ms throws when not buffering. The same read
            // keeps waiting while buffering, as long as the last read position is past the start.
            if (isConservative) {
                CaptureFlags flags = cacheSideLoader.leadController;
                int clamped = flags.generation;
                // The counter saturates at 10, and the wait uses its value from before the
                // increment. Level 0 waits 150 ms, 1 waits 300, 2 waits 600, and 3 or more waits
                // 1000, since 150 × 8 = 1200 is capped.
                flags.generation = clamped < 10 ? clamped + 1 : 10;

                // Exponential backoff from 150 ms, capped at 1 s.
                long multiplier = 1L << (clamped <= 10 ? clamped : 10);
                // The division guard prevents overflow in 150 × multiplier. With the shift capped
                // at 10 the multiplier is at most 1024, giving 153600 before the 1 s cap.
                long backoffStep = 150L > Long.MAX_VALUE / multiplier ? 1000L : 150L * multiplier;
                long waitMs = backoffStep > 1000L ? 1000L : backoffStep;

                cacheSideLoader.sequence.incrementAndGet();
                cacheSideLoader.awaitTimeout(waitMs);

                // The stop and generation checks repeat after the wait, because the loader may
                // have been stopped or moved to a new generation while it slept.
                if (!cacheSideLoader.active || Thread.currentThread().isInterrupted()) {
                    throw new LoadAbortedException("stopped");
                }
                if (cacheSideLoader.generation.get() != userSeek.element) {
                    throw new LoadAbortedException("generation changed");
                }
            } else {
                throw new ReadException(isProbe ? "Cache header probe timed out without cached bytes" : "Cache frontier stalled at playhead");
            }

            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchanged, checked ones included.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

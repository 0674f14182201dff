/*
 * Wraps a sink so that each write is timed, then followed by a delay, then held in a polling loop
 * while playback is running. The delay grows with slow writes, or with the byte count while the
 * pacer reports pacing. Open, write and every sleep slice check the cancel signal first and throw
 * InterruptedIOException when it is set, so a cancelled precache stops at the next check. Write
 * and close durations go to the pacer through record(). The pacer's pacingActive and pacingForced
 * flags in turn decide whether the rate cap and the playback hold apply. All sleeping goes through
 * the injected sleeper and all timing through the injected clock.
 */
package io.telrivo.player;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Adaptive precache throttler sink.
 * Slows writes to the cache sink down in proportion to how long they take, keeps the
 * write rate at or below 2 MiB/s while the pacer is active, and holds writing while
 * playback is active and needs it.
 */
public final class PrecacheThrottledSink implements s0.g_2 {

    // The underlying cache target sink
    public final s0.g_2 upstream;

    // Pacer: records write durations and tells whether pacing applies
    public final PrecachePacer pacer;
    public final CancelSignal cancelled;      // Cancellation check for the active precache
    public final BooleanSupplier playing;     // Playback state checker
    public final t5.a_2 playbackPosition;       // Playback position in milliseconds
    public final Sleeper sleeper;        // Sleeps the current thread
    public final t5.a_2 clock;           // Millisecond time source
    /**
     * Compared with the summed hold time in write; once that sum reaches it, the next hold pass
     * throws "precache paused".
     */
    public final long pauseLimit;             // Max time to hold before giving up
    /**
     * Values below 1 are treated as 1 wherever write uses this.
     */
    public final long chunkSize;             // Sleep slice length, so cancellation is polled between slices

    public PrecacheThrottledSink(
            s0.g_2 upstream,
            PrecachePacer pacer,
            CancelSignal cancelled,
            BooleanSupplier playing,
            t5.a_2 playbackPosition,
            Sleeper sleeper,
            t5.a_2 clock,
            long pauseLimit,
            long chunkSize
    ) {
        this.upstream = upstream;
        this.pacer = pacer;
        this.cancelled = cancelled ;
        this.playing = playing;
        this.playbackPosition = playbackPosition;
        this.sleeper = sleeper;
        this.clock = clock;
        this.pauseLimit = pauseLimit;
        this.chunkSize = chunkSize;
    }

    /**
     * Opens the upstream sink unless the precache was cancelled.
     */
    @Override
    public final void a(s0.o_2 dataSpec) throws IOException {
        // Checked before opening, so a cancelled precache never reaches the upstream open.
        if ((Boolean)this.cancelled.a()) {
            throw new InterruptedIOException("precache cancelled");
        }
        this.upstream.a(dataSpec);
    }

    /**
     * Closes the upstream sink and reports how long closing took to the pacer.
     */
    @Override
    public final void close() throws IOException {
        // Closing is timed the same way as writing, so the pacer also sees slow closes.
        final long startedNs = ((Number)this.clock.a()).longValue();
        this.upstream.close();
        long elapsedMs = ((Number)this.clock.a()).longValue() - startedNs;

        // A clock that steps backwards would give a negative difference, which is recorded as 0
        // instead.
        final long elapsedMs2 = (elapsedMs < 0L) ? 0L : elapsedMs;
        this.pacer.record(elapsedMs2);
    }

    /**
     * Writes to the upstream sink, then sleeps to pace precaching, and holds
     * while playback is active and needs it.
     */
    @Override
    public final void write(byte[] byteArray, int offset, int length) throws IOException {
        final long chunkSize = this.chunkSize;
        final long pauseLimit = this.pauseLimit;
        final PrecachePacer policy = this.pacer;
        final Sleeper sleeper = this.sleeper;
        final t5.a_2 clock = this.clock;
        long delayMs = 0L;

        // Guard path 1: Abort immediately if the precache was cancelled
        final CancelSignal cancellation = this.cancelled;
        if ((Boolean)cancellation.a()) {
            throw new InterruptedIOException("precache cancelled");
        }

        // Measure how long the upstream write takes
        final long startedNs = ((Number)(clock).a()).longValue();
        this.upstream.write(byteArray, offset, length);
        long elapsedMs = ((Number)clock.a()).longValue() - startedNs;

        // Clamped so a backwards clock step cannot record a negative duration or shrink the delay
        // computed below.
        final long finalElapsedMs = (elapsedMs < 0L) ? 0L : elapsedMs;
        final long byteLen = (long)length;

        long n1 = (finalElapsedMs < 0L) ? 0L : finalElapsedMs;
        policy.record(n1);

        // Slow writes earn a delay of three times their duration
        if (n1 >= 40L) {
            // Example: a write taking 100 gives 300. Any duration of 500 or more gives at least
            // 1500 and is capped at 1500. Writes under 40 leave the delay at 0.
            final long computedDelay = 3L * n1;
            delayMs = Math.max(0L, (computedDelay > 1500L) ? 1500L : computedDelay);
        }

        // While pacing is active, keep the write rate at or below 2 MiB/s
        boolean bl2 = false;
        // Either flag alone is enough to switch on the rate cap and, later, the playback hold.
        if ((policy.pacingActive) || (policy.pacingForced)) {
            bl2 = true;
        }
        if (bl2) {
            // Zero-length writes skip the rate cap and keep only the slow-write delay.
            if (byteLen > 0L) {
                // The minimum time this many bytes should take at 2097152 bytes per second. The
                // write's own duration is subtracted, so only the shortfall is slept. Example:
                // 1048576 bytes need 500; a write taking 100 leaves 400; the larger of this and
                // the slow-write delay wins.
                final long minPacingMs = (byteLen * 1000L) / 2097152L;
                final long delta = minPacingMs - n1;
                delayMs = Math.max(delayMs, (delta < 0L) ? 0L : delta);
            }
        }

        // Apply maximum delay envelope ceiling
        delayMs = (delayMs > 1500L) ? 1500L : delayMs;

        // Sleep in chunkSize slices so cancellation is polled between them
        if (delayMs > 0L) {
            long remaining = delayMs;
            final long chunk = (chunkSize < 1L) ? 1L : chunkSize; // Bounds-check minimum poll chunk size

            while (remaining > 0L) {
                // Checked before every slice, so a cancel waits at most one slice before it takes
                // effect.
                if ((Boolean)cancellation.a()) {
                    throw new InterruptedIOException("precache cancelled");
                }

                final long sliceMs = Math.min(remaining, chunk);
                final long blockStartNs = ((Number)clock.a()).longValue();
                sleeper.sleep(sliceMs);

                // Count the time actually slept, at least the requested slice
                final long waitedNs = ((Number)clock.a()).longValue() - blockStartNs;
                // An early return from the sleeper still counts the full slice, so the loop ends
                // after at most ceil(delay / chunk) passes; oversleeping counts the longer time.
                // Example: delay 250 with chunk 100 sleeps 100, 100, 50.
                final long consumedMs = (waitedNs < sliceMs) ? sliceMs : waitedNs;
                remaining -= consumedMs;
            }
        }

        // Gatekeeper loop 2: Hold writing while playback is active and either the pacer
        // asks for it or playback is still near its start
        final long pollMs = (chunkSize < 1L) ? 1L : chunkSize;
        long accumulatedPauseMs = 0L;

        while (true) {
            if ((Boolean)cancellation.a()) {
                throw new InterruptedIOException("precache cancelled");
            }
            // Playing state and position are read again on every pass, so the hold reacts to
            // playback changes within one poll.
            boolean isPlaying = (Boolean)this.playing.a();

            final long anchorMs = ((Number)this.playbackPosition.a()).longValue();
            // 0 = keep writing, 1 = settle near the start of playback, 2 = hold until the pause limit
            int action = 0;

            if (isPlaying) {
                // While pacing is active, hold writing
                boolean isSystemHeavyLoaded = (policy.pacingActive) || (policy.pacingForced);

                if (isSystemHeavyLoaded) {
                    action = 2;
                } else {
                    // Without pacing, writing waits only while the position is below 2000. That
                    // wait has no time limit: it ends when playback stops, the position reaches
                    // 2000, or the precache is cancelled.
                    action = (anchorMs < 2_000L) ? 1 : 0;
                }
            }

            switch (action) {
                case 0 -> {
                    // Nothing to wait for
                    return;
                }
                case 1 -> {
                    // Playback is near its start: wait one poll interval and check again
                    sleeper.sleep(pollMs);
                }
                case 2 -> {
                    // Hold, bounded by the pause limit
                    if (accumulatedPauseMs >= pauseLimit) {
                        throw new InterruptedIOException("precache paused");
                    }

                    // Sleep remaining loop window up to hard timeout deadline
                    final long slicePauseMs = Math.min(pollMs, pauseLimit - accumulatedPauseMs);
                    final long sleepStartedNs = ((Number)clock.a()).longValue();
                    sleeper.sleep(slicePauseMs);

                    final long waitedNs = ((Number)clock.a()).longValue() - sleepStartedNs;
                    final long consumedMs = (waitedNs < slicePauseMs) ? slicePauseMs : waitedNs;
                    accumulatedPauseMs += consumedMs;
                }
                // action only ever takes the values 0, 1 or 2, so this branch is not reached.
                default -> throw new a6.p_2();
            }
        }
    }
}

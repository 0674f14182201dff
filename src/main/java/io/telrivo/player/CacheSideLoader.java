/*
 * Drives one loader thread over the cache side of a stream and coordinates it with callers through
 * two locks. stateLock guards the run state: the active flag, the thread, the selection and the
 * position. waitLock only carries wait and notify for the throttle gates that the loader thread
 * calls. Each run is tagged by generation: start, seek and seekWithSelection set it to the
 * caller's value, while stop and cancel bump it, so a gate waiting on an old value wakes and
 * returns. start tears down any previous thread, waiting up to joinTimeoutMs for it, before
 * creating the next one; start is synchronized as a whole, so two starts cannot both tear down
 * before either stores its thread.
 */
package io.telrivo.player;

import android.util.Log;

import androidx.media3.extractor.SeekMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ValueFactory;

/**
 * Runs an extractor on its own daemon thread against the cache side of the stream. It can be
 * restarted, re-seeked, stopped, or degraded, which stops it and reports the cause.
 */
public final class CacheSideLoader {

    public final CacheSource cacheSource;
    public final ExtractorSession demuxer;
    public final LeadController leadController;
    public final Function0 seekMapSupplier;
    public final Function1 chunkListener;
    public final PacketFeeder packetConsumer;
    public final Function1 readerFactory;
    public final Function2 degradeListener;
    public final Function0 executorPool;
    public final String threadName;
    /**
     * Fixed at 1000 ms by the constructor; it bounds how long start and stop wait for the old
     * thread.
     */
    public final long joinTimeoutMs;

    /**
     * Guards the run state. notifyWaiters is called while holding it, so the lock order is
     * stateLock then waitLock, and the gates take only waitLock.
     */
    public final Object stateLock = new Object();
    public final Object waitLock = new Object();

    /**
     * Set by markDegraded and cleared only by start; together with active it makes the degrade
     * report fire at most once per run.
     */
    public volatile boolean degraded = false;
    public volatile boolean active = false;
    /**
     * Written only under stateLock. start and stop clear it, but cancel leaves it set, so the next
     * start still interrupts and joins that thread.
     */
    public Thread loaderThread = null;

    // Bumped on every stop or restart so waiters from an older run give up.
    public final AtomicLong generation = new AtomicLong(0);

    /**
     * Both startUs and lastReadUs are reset to the clamped position by start, seek and
     * seekWithSelection.
     */
    public final AtomicLong startUs = new AtomicLong(0);

    public final AtomicLong lastReadUs = new AtomicLong(0);

    public volatile boolean buffering = false;

    /**
     * Read as a pair by selectTrack under stateLock.
     */
    public String selectedId = null;
    public Integer selectedIndex = null;

    // True when the selection was set by seekWithSelection; start clears it.
    public boolean explicitSelection = false;

    public long positionUs = 0L;

    /**
     * start sets it only when the clamped start position is 0; either seek method clears it.
     */
    public boolean atStart = true;

    public final AtomicLong sequence = new AtomicLong(0);

    public CacheSideLoader(
        CacheSource cacheSource,
        ExtractorSession demuxer,
        LeadController leadController,
        Function0 seekMapSupplier,
        ChunkListener chunkListener,
        PacketFeeder packetConsumer,
        PacketFeeder readerFactory,
        CacheDegradeCallback degradeListener,
        String threadName
    ) {
        // The executor supplier is always a new ValueFactory(4) built here, not a parameter.
        ValueFactory executorPool = new ValueFactory(4);
        Intrinsics.checkNotNullParameter(cacheSource, "cacheSource");
        Intrinsics.checkNotNullParameter(demuxer, "demuxer");
        Intrinsics.checkNotNullParameter(leadController, "leadController");
        Intrinsics.checkNotNullParameter(threadName, "threadName");
        this.cacheSource = cacheSource;
        this.demuxer = demuxer;
        this.leadController = leadController;
        this.seekMapSupplier = seekMapSupplier;
        this.chunkListener = chunkListener;
        this.packetConsumer = packetConsumer;
        this.readerFactory = readerFactory;
        this.degradeListener = degradeListener;
        this.executorPool = executorPool;
        this.threadName = threadName;
        this.joinTimeoutMs = 1_000L;
    }

    public final void markDegraded(long positionUs, String cause) {
        boolean shouldNotify = false;
        synchronized (this.stateLock) {
            // The check and both flag changes happen under one lock, so only the first caller
            // during an active run gets to notify; later calls, and calls after stop or cancel, do
            // nothing.
            if (this.active && !this.degraded) {
                this.degraded = true;
                this.active = false;
                shouldNotify = true;
            }
        }
        if (shouldNotify) {
            try {
                Log.i("TelrivoCacheSide", "[AI-STT] cache-side extractor degrading: " + cause);
            } catch (Throwable e) {
                kotlin.ResultKt.createFailure(e);
            }
            // The listener runs after stateLock is released, so other threads are not held up on
            // the lock while it runs.
            this.degradeListener.invoke(positionUs, cause);
        }
    }

    public final void seek(long targetUs, Long gen) {
        // Negative targets clamp to 0, e.g. -5000 becomes 0; the same clamp is used by
        // seekWithSelection and start.
        final long normalized = targetUs < 0L ? 0L : targetUs;
        synchronized (this.stateLock) {
            // When no run is active the call changes nothing.
            if (!this.active) {
                return;
            }
            // Adopting the caller's generation, instead of bumping it, still changes the value
            // that a loader in awaitGeneration compares against whenever the two differ, so it
            // wakes and picks up the new position.
            this.generation.set(gen);
            this.startUs.set(normalized);
            this.lastReadUs.set(normalized);
            this.buffering = false;
            this.positionUs = normalized;
            this.atStart = false;
            LeadController lead = this.leadController;
            // Lead state is reset so leading restarts from zero after the jump.
            lead.leading = false;
            lead.leadCount = 0;
            notifyWaiters();
        }
    }

    public final void seekWithSelection(String trackId, Integer trackIndex, long targetUs, Long gen) {
        final long normalized = targetUs < 0L ? 0L : targetUs;
        synchronized (this.stateLock) {
            if (!this.active) {
                return;
            }
            this.generation.set(gen);
            // Unlike seek, this also replaces the selection that selectTrack reads, in the same
            // locked step as the position, so the loader never sees one without the other.
            this.selectedId = trackId;
            this.selectedIndex = trackIndex;
            this.explicitSelection = true;
            this.startUs.set(normalized);
            this.lastReadUs.set(normalized);
            this.buffering = false;
            this.positionUs = normalized;
            this.atStart = false;
            LeadController lead = this.leadController;
            lead.leading = false;
            lead.leadCount = 0;
            notifyWaiters();
        }
    }

    public final void cancel() {
        synchronized (this.stateLock) {
            // Unlike stop, this keeps loaderThread and does not join, so it returns without
            // waiting; a later start still finds the thread and joins it.
            this.active = false;
            this.generation.incrementAndGet();
            notifyWaiters();
            Thread t = this.loaderThread;
            if (t != null) t.interrupt();
        }
    }

    // Prefers a seekable map: the demuxer's first, then the supplier's, then whatever exists.
    public final SeekMap resolveSeekMap() {
        // Example: if the demuxer's map exists but is not seekable and the supplier returns a
        // seekable one, the supplier's map wins. If neither is seekable, the demuxer's map is
        // returned when present.
        SeekMap cached = this.demuxer.seekMap;
        if (cached != null && cached.isSeekable()) return cached;
        SeekMap fresh = null;
        // A throwing supplier is treated like one that returned null.
        try {
            Function0 supplier = this.seekMapSupplier;
            fresh = supplier != null ? (SeekMap) supplier.invoke() : null;
        } catch (Throwable t) {
            kotlin.ResultKt.createFailure(t);
        }
        if (fresh != null && fresh.isSeekable()) return fresh;
        return cached != null ? cached : fresh;
    }

    // Matches by id (also without a "0:" prefix), then by index; with neither set, takes the first.
    public final AudioTrackInfo selectTrack(List renditions) {
        // An empty list yields null before the selection is read.
        if (renditions.isEmpty()) return null;
        String targetTrackId;
        Integer targetIndex;
        // Id and index are copied together under the lock, so a concurrent seekWithSelection
        // cannot mix old and new values.
        synchronized (this.stateLock) {
            targetTrackId = this.selectedId;
            targetIndex = this.selectedIndex;
        }
        if (targetTrackId != null) {
            // Example: "0:3" is tried as "0:3" first, then as "3"; an id without the prefix is
            // tried only once.
            String bareId = targetTrackId.startsWith("0:") ? targetTrackId.substring(2) : targetTrackId;
            AudioTrackInfo matchedById = null;
            for (Object item : renditions) {
                if (Intrinsics.areEqual(((AudioTrackInfo) item).trackId, targetTrackId)) {
                    matchedById = (AudioTrackInfo) item;
                    break;
                }
            }
            AudioTrackInfo found = matchedById;
            if (found != null) return found;

            if (!bareId.equals(targetTrackId)) {
                AudioTrackInfo matchedByBare = null;
                for (Object item : renditions) {
                    if (Intrinsics.areEqual(((AudioTrackInfo) item).trackId, bareId)) {
                        matchedByBare = (AudioTrackInfo) item;
                        break;
                    }
                }
                AudioTrackInfo fallback = matchedByBare;
                if (fallback != null) return fallback;
            }
        }
        // The index is tried even when an id was set but matched nothing.
        if (targetIndex != null) {
            AudioTrackInfo matchedByIndex = null;
            for (Object item : renditions) {
                if (((AudioTrackInfo) item).trackOrdinal == targetIndex.intValue()) {
                    matchedByIndex = (AudioTrackInfo) item;
                    break;
                }
            }
            AudioTrackInfo indexFallback = matchedByIndex;
            if (indexFallback != null) return indexFallback;
        }
        if (targetTrackId == null && targetIndex == null) {
            return (AudioTrackInfo) renditions.get(0);
        }
        // A selection that is set but matches nothing returns null rather than the first
        // rendition.
        return null;
    }

    // --- Lifecycle ---

    public final synchronized void start(String sourceKey, String trackId, Integer trackIndex, long fromUs, long gen) {
        Thread old;
        synchronized (this.stateLock) {
            // A previous run counts if it is still active or its thread reference remains, as
            // after cancel or markDegraded.
            if (this.active || this.loaderThread != null) {
                this.active = false;
                // Bumping the generation and notifying releases the old thread from its gates,
                // then it is interrupted.
                this.generation.incrementAndGet();
                notifyWaiters();
                old = this.loaderThread;
                this.loaderThread = null;
                if (old != null) old.interrupt();
            } else {
                old = null;
            }
        }
        // The join runs outside stateLock so the old thread can still take the lock while winding
        // down. A loader that restarts itself skips the join, since joining itself would just wait
        // out the timeout.
        if (old != null && old != Thread.currentThread()) {
            try {
                old.join(this.joinTimeoutMs);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }

        final long normalized = fromUs < 0L ? 0L : fromUs;
        synchronized (this.stateLock) {
            this.active = true;
            // A new run clears degraded, which lets markDegraded report again.
            this.degraded = false;
            this.generation.set(gen);
            this.startUs.set(normalized);
            this.lastReadUs.set(normalized);
            this.buffering = false;
            this.selectedId = trackId;
            this.selectedIndex = trackIndex;
            this.explicitSelection = false;
            this.positionUs = normalized;
            // After clamping, -200 becomes 0 and sets atStart true, while 1500 sets it false.
            this.atStart = normalized <= 0L;
            LeadController lead = this.leadController;
            lead.leading = false;
            lead.leadCount = 0;

            // The thread is stored before it starts and the lock is held throughout, so once the
            // new loader takes stateLock it finds itself as loaderThread. Daemon status keeps it
            // from holding the process open.
            Thread t = new Thread(new ReadReply(4, this, sourceKey), this.threadName);
            t.setDaemon(true);
            this.loaderThread = t;
            t.start();
        }
    }

    public final void stop() {
        Thread old;
        synchronized (this.stateLock) {
            this.active = false;
            this.generation.incrementAndGet();
            notifyWaiters();
            old = this.loaderThread;
            this.loaderThread = null;
            if (old != null) old.interrupt();
        }
        // Waits at most joinTimeoutMs; the thread may still be running afterwards.
        if (old != null && old != Thread.currentThread()) {
            try {
                old.join(this.joinTimeoutMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // --- Throttle gates (each blocks the loader thread on waitLock) ---

    public final void awaitTimeout(long ms) {
        // Non-positive values return at once; wait(0) would otherwise block until notified.
        if (ms <= 0L) return;
        synchronized (this.waitLock) {
            // Checking active while holding waitLock means a stop or cancel either clears it
            // before this check or notifies after the wait has started, so its wakeup is not lost.
            // Any notifyWaiters call, including one from a seek, ends the wait early.
            if (!this.active || Thread.currentThread().isInterrupted()) return;
            try {
                this.waitLock.wait(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public final void awaitGeneration(long gen) {
        // Loops until the generation differs from gen, the run stops, or the thread is
        // interrupted. Each wait is capped at 250 ms, so the conditions are rechecked even without
        // a notify.
        while (this.active && !Thread.currentThread().isInterrupted() && this.generation.get() == gen) {
            synchronized (this.waitLock) {
                // Rechecked under waitLock for the same reason as in awaitTimeout: a notify cannot
                // slip in between the test and the wait.
                if (!this.active || Thread.currentThread().isInterrupted() || this.generation.get() != gen) return;
                try {
                    this.waitLock.wait(250L);
                } catch (InterruptedException e) {
                    // Keeps the flag set for the caller and leaves at once.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public final void notifyWaiters() {
        synchronized (this.waitLock) {
            // Wakes every thread waiting on waitLock, whichever gate it is in.
            this.waitLock.notifyAll();
        }
    }
}

/*
 * Drives libass subtitle rendering for one playback session. The constructor sets the shared font
 * cache's budget; later, a native libass context is created when first needed, embedded or sidecar
 * tracks and their fonts are bound to it, and render work runs on a single-thread executor created
 * on demand. Track changes, seeks, position updates and visibility changes all flow into
 * setStartTime or publishPending, which update state under lock and then call scheduleRender; no
 * new task is submitted while renderRunning is set. A two-slot buffer, tracked by slotInUse,
 * slotPending and pendingFrame, hands frames to the overlay, and the generation counter lets
 * clearRenderState invalidate late onRenderDone calls. A native failure switches the session to
 * fallback, after which the gated entry points stop setting start times or posting frame
 * callbacks.
 */
package app.subtitle.ass;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import app.common.BitmapAllocator;
import app.common.BitmapRecycler;
import app.track.TrackRef;
import io.telrivo.player.CacheCallbackTask;
import io.telrivo.player.NamedThreadFactory;
import io.telrivo.player.ass.LibassNative;
import unnamed.ValueFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

public final class AssSession {

    // Immutable collaborators and limits.
    public final SubtitleFontCache store;
    /**
     * publishPending casts this to FrameView, so it must be one whenever that method
     * runs; the constructor only reads a Context from it when it is a View.
     */
    public final FrameSurface frameSink;
    /**
     * setVisible reads the result of call() as a Number and uses it as the restart position.
     */
    public final Function0 clock;
    public final Handler dispatcher;
    public final Function0 auxClock;
    /**
     * Forces the smallest font budget tier, and is passed to the native create call and logged.
     */
    public final boolean tvBox;
    public final int capWidth;
    public final int capHeight;
    public final LibassNative libass;
    public final Function0 configProvider;
    public final Function2 bitmapPool;
    public final Function1 bitmapRecycler;

    // Mutable state shared with render, flush, switch, and clear-cache work.
    public final AtomicLong nextToken = new AtomicLong(0L);
    /**
     * Guards the render flags, seek times, slot arrays, generation and perf counters; the volatile
     * flags above are read without it.
     */
    public final Object lock = new Object();
    public volatile boolean released;
    public volatile boolean fellBack;
    public volatile boolean fellbackLogged;
    public volatile boolean ready;
    public volatile boolean surfaceVisible;
    public volatile boolean paused;
    /**
     * trackPath and pendingTrackRef are written under lock by onTrackChanged.
     */
    public String trackPath;
    public TrackRef pendingTrackRef;
    public int viewportWidth;
    public int viewportHeight;
    public int videoWidth;
    public int videoHeight;
    public AssStyleOverride styleOverride = AssStyleOverride.DEFAULT;
    public long subtitleDelayMs;
    /**
     * Long.MIN_VALUE means no start time is pending; any other value counts as pending work in
     * hasPendingWork.
     */
    public long lastSeekTime = Long.MIN_VALUE;
    public boolean seekRequested;
    public boolean needsRestart;
    public boolean flushPending;
    public boolean needsFlush;
    public boolean trackChanged;
    public boolean renderBlocked;
    public boolean renderRunning;
    public boolean renderScheduled;
    public boolean renderIdle;
    public boolean frameReady;
    public long lastSeekTimeCopy = Long.MIN_VALUE;
    public boolean ended;
    /**
     * Incremented by clearRenderState; onRenderDone ignores any call whose generation differs from
     * this.
     */
    public long generation;
    /**
     * Slot index 0 or 1 of a finished frame waiting to be published, or -1 for none; freeSlot
     * never offers this slot.
     */
    public int pendingFrame = -1;
    /**
     * Per-slot flags for the two-slot buffer; a slot is free only when neither slotInUse nor
     * slotPending is set and it is not pendingFrame.
     */
    public final boolean[] slotInUse = new boolean[2];
    public final boolean[] slotPending = new boolean[2];
    public ExecutorService renderExecutor;
    public volatile long nativeContext;
    public String currentTrackKey;
    public int fontGeneration;
    public TrackRef currentRef;
    public byte[] codecPrivate;
    public int nextChunkIndex;
    public long sidecarRevision = -1L;
    public int canvasWidth;
    public int canvasHeight;
    public int appliedVideoWidth;
    public int appliedVideoHeight;
    public AssStyleOverride appliedStyleOverride;
    /**
     * One bitmap per slot; resetState detaches both and passes them to a task posted on the
     * dispatcher.
     */
    public final Bitmap[] canvasBitmaps = new Bitmap[2];
    public int frameParity;
    public long renderCount;
    public long skippedCount;
    public long emptyCount;
    public long totalRenderNanos;
    public long maxRenderNanos;
    /**
     * Ring of the last 256 render durations in nanoseconds; timingIndex is the next write position
     * and timingCount stops growing at 256.
     */
    public final long[] renderTimings = new long[256];
    public int timingCount;
    public int timingIndex;
    public long lastLogMillis;
    public final RenderTask clockResync;
    /**
     * Set before posting to Choreographer so that repeated schedule calls post only once; cleared
     * on cancel or when posting fails.
     */
    public volatile boolean frameCallbackPosted;
    public final VsyncCallback vsyncCallback;

    /**
     * The native binding is the shared LibassNative.instance. Each ActivityManager query is
     * wrapped so that a failure only yields a default.
     */
    public AssSession(SubtitleFontCache store, FrameSurface frameSink, Function0 clock, Handler dispatcher, Function0 auxClock, boolean tvBox, int capWidth, int capHeight) {
        LibassNative libass = LibassNative.instance;
        ValueFactory configProvider = new ValueFactory(11);
        BitmapAllocator bitmapPool = new BitmapAllocator(9);
        BitmapRecycler bitmapRecycler = new BitmapRecycler(12);
        this.store = store;
        this.frameSink = frameSink;
        this.clock = clock;
        this.dispatcher = dispatcher;
        this.auxClock = auxClock;
        this.tvBox = tvBox;
        this.capWidth = capWidth;
        this.capHeight = capHeight;
        this.libass = libass;
        this.configProvider = configProvider;
        this.bitmapPool = bitmapPool;
        this.bitmapRecycler = bitmapRecycler;
        this.clockResync = new RenderTask(this, 1);
        this.vsyncCallback = new VsyncCallback(this);

        // Only a View sink yields a Context; otherwise the manager is null, the low-RAM flag is
        // false and the memory class is 0.
        View view = frameSink instanceof View ? (View) frameSink : null;
        Context context;
        if (view != null) {
            context = view.getContext();
        } else {
            context = null;
        }

        ActivityManager manager;
        try {
            Object systemService = context != null ? context.getSystemService("activity") : null;
            manager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
        } catch (Throwable e) {
            manager = null;
        }

        // Each query catches any Throwable, so a failing system service only drops to defaults:
        // false for low RAM and 0 for memory class.
        boolean lowRamDevice;
        try {
            lowRamDevice = manager != null && manager.isLowRamDevice();
        } catch (Throwable e) {
            lowRamDevice = false;
        }

        int memoryClass;
        try {
            memoryClass = manager != null ? manager.getMemoryClass() : 0;
        } catch (Throwable e) {
            memoryClass = 0;
        }

        // Font cache budget in bytes: smallest on low-RAM devices, TV boxes and small heaps.
        int budget = !lowRamDevice && !tvBox && (1 > memoryClass || memoryClass >= 193)
                ? 193 <= memoryClass && memoryClass < 257 ? 33554432 : 67108864
                : 25165824;
        // Worked values for a device that is neither low-RAM nor a TV box: memoryClass 128 gives
        // 25165824 bytes, 256 gives 33554432 and 512 gives 67108864; an unknown class of 0 also
        // gives 67108864, because values below 1 take the large tier.
        SubtitleFontCache fontCache = this.store;
        int clamped = RangesKt.coerceIn(budget, 65536, 134217728);
        // The new budget and the trim are applied together under the cache's own lock, so code
        // holding that lock sees both changes or neither.
        synchronized (fontCache.lock) {
            fontCache.budgetBytes = clamped;
            fontCache.trimToBudget(clamped);
        }
    }

    /**
     * Raises the overlay token and clears any shown frame. Under the lock it moves a pending slot
     * to slotPending; outside the lock it hands that slot, and the generation captured with it, to
     * the overlay through runWhenAttached. A render is scheduled when a block, track change or
     * flush is flagged, or when other work is pending and freeSlot finds room; freeSlot runs after
     * the slot is marked pending, so that slot is not offered again.
     */
    public final void publishPending(long token) {
        FrameView overlay = (FrameView) this.frameSink;
        // Math.max keeps the overlay token monotonic, so passing a smaller token has no effect on
        // it.
        overlay.frameId = Math.max(overlay.frameId, token);
        if (overlay.bitmap != null) {
            overlay.bitmap = null;
            overlay.invalidate();
        }
        // These holders carry values captured inside the synchronized block out to the task; a
        // slot of -1 means there is nothing to publish.
        Ref.LongRef generationRef = new Ref.LongRef();
        Ref.IntRef slotRef = new Ref.IntRef();
        slotRef.element = -1;
        boolean schedule;
        synchronized (this.lock) {
            int slot = this.pendingFrame;
            schedule = true;
            if (slot >= 0) {
                generationRef.element = this.generation;
                slotRef.element = slot;
                this.pendingFrame = -1;
                this.slotPending[slot] = true;
            }
            if (!this.renderBlocked && !this.trackChanged && !this.needsFlush && (!this.hasPendingWork() || this.freeSlot() < 0)) {
                schedule = false;
            }
        }

        if (slotRef.element >= 0) {
            Runnable task = () -> onRenderDone(generationRef.element, slotRef.element);
            ((FrameView) this.frameSink).runWhenAttached(task);
        }

        if (schedule) {
            this.scheduleRender(false);
        }
    }

    /**
     * Destroys the native context, clears all per-context track and font bookkeeping, then calls
     * clearRenderState, which bumps generation so in-flight slot callbacks are ignored. Both
     * canvas bitmaps are detached first and, if either existed, passed with the current token to a
     * CacheCallbackTask on the dispatcher. Call this before initContext whenever a fresh context
     * is needed, because initContext returns early while nativeContext is nonzero.
     */
    public final void resetState() {
        if (this.nativeContext != 0L) {
            this.libass.destroy(this.nativeContext);
            this.nativeContext = 0L;
        }

        this.currentTrackKey = null;
        this.fontGeneration = 0;
        this.canvasWidth = 0;
        this.canvasHeight = 0;
        this.appliedVideoWidth = 0;
        this.appliedVideoHeight = 0;
        this.appliedStyleOverride = null;
        this.currentRef = null;
        this.codecPrivate = null;
        this.nextChunkIndex = 0;
        this.sidecarRevision = -1L;
        Bitmap first = this.canvasBitmaps[0];
        Bitmap second = this.canvasBitmaps[1];
        this.canvasBitmaps[0] = null;
        this.canvasBitmaps[1] = null;
        this.clearRenderState();

        if (first == null && second == null) {
            return;
        }

        long token = this.nextToken.get();
        this.dispatcher.post(new CacheCallbackTask(this, token, first, second, 1));
    }

    /**
     * Returns true untouched when a context already exists. An empty font config list is passed to
     * create as null. A zero handle returns false and leaves every field unchanged; on success the
     * per-context bookkeeping is reset and referenceFile becomes currentTrackKey.
     */
    public final boolean initContext(String referenceFile) {
        if (this.nativeContext != 0L) {
            return true;
        }

        AssSystemFontConfig fontConfig = (AssSystemFontConfig) this.configProvider.invoke();
        String fontConfigList = fontConfig.fontConfigList;
        long context = this.libass.create(fontConfig.primaryFontPath, fontConfigList.length() <= 0 ? null : fontConfigList, this.tvBox);
        if (context == 0L) {
            return false;
        }

        this.nativeContext = context;
        this.currentTrackKey = referenceFile;
        this.fontGeneration = 0;
        this.appliedStyleOverride = null;
        this.canvasWidth = 0;
        this.canvasHeight = 0;
        this.currentRef = null;
        this.codecPrivate = null;
        this.nextChunkIndex = 0;
        this.sidecarRevision = -1L;

        try {
            Log.i("AssSession", "[ASS] libass context ready tvBox=" + this.tvBox + " cap=" + this.capWidth + "x" + this.capHeight + " sysFonts=" + fontConfig.discoveredCount);
        } catch (Throwable ignored) {
            // Logging failures are not fatal.
        }
        return true;
    }

    /**
     * renderRunning is set under the lock before execute and checked on entry, so any call made
     * while it is set returns at once. After release, a normal call returns; a flush call still
     * proceeds, but only onto an existing executor that is not shut down. Normal calls create a
     * single-thread executor when needed, so render tasks run one after another. If execute
     * rejects the task, renderRunning is cleared so a later call can submit again, while
     * renderScheduled stays set.
     */
    public final void scheduleRender(boolean isFlush) {
        Executor executor;
        synchronized (this.lock) {
            if (this.released && !isFlush) {
                return;
            }

            if (this.renderRunning) {
                return;
            }

            ExecutorService service;
            if (isFlush) {
                // A flush only reuses a live executor and never starts a new one.
                service = this.renderExecutor;
                executor = null;
                if (service != null) {
                    if (service.isShutdown()) {
                        service = null;
                    }
                    executor = service;
                }
            } else {
                service = this.renderExecutor;
                if (service == null || service.isShutdown()) {
                    service = Executors.newSingleThreadExecutor(new NamedThreadFactory(6));
                    this.renderExecutor = service;
                }
                executor = service;
            }

            if (executor == null) {
                return;
            }

            this.renderRunning = true;
            this.renderScheduled = true;
        }

        try {
            executor.execute(new RenderTask(this, 0));
        } catch (RejectedExecutionException e) {
            synchronized (this.lock) {
                this.renderRunning = false;
            }
        }
    }

    /**
     * Read with the lock held by publishPending and onRenderDone.
     */
    public final boolean hasPendingWork() {
        return this.renderBlocked || this.trackChanged || this.needsRestart || this.needsFlush || this.flushPending
                || this.lastSeekTime != Long.MIN_VALUE;
    }

    /**
     * The token is bumped and frame callbacks are cancelled before taking the lock; the new path
     * is then stored and all seek and end state is reset. With trackChanged set, publishPending
     * also requests a render unless the flag is cleared in between. The guard below only skips the
     * extra call when no render was ever scheduled, no executor exists and no context has been
     * created.
     */
    public final void onTrackChanged(String trackPath) {
        long token = this.nextToken.incrementAndGet();
        this.ready = false;
        this.cancelFrameCallback();
        boolean schedule;
        synchronized (this.lock) {
            this.trackPath = trackPath;
            this.pendingTrackRef = null;
            schedule = true;
            this.trackChanged = true;
            this.lastSeekTime = Long.MIN_VALUE;
            this.seekRequested = false;
            this.frameReady = false;
            this.ended = false;
            this.lastSeekTimeCopy = Long.MIN_VALUE;
            if (!this.renderScheduled && this.renderExecutor == null && this.nativeContext == 0L) {
                schedule = false;
            }
        }
        this.publishPending(token);
        if (schedule) {
            this.scheduleRender(false);
        }
    }

    /**
     * Re-evaluates the frame callback, then restarts from the clock's position when the session is
     * ready, unpaused and not fallen back. Negative positions become 0, and passing false leaves
     * seekRequested untouched.
     */
    public final void setVisible(boolean visible) {
        this.surfaceVisible = visible;
        this.updateFrameCallback();
        if (this.ready && !this.paused && !this.fellBack) {
            long position = ((Number) this.clock.invoke()).longValue();
            this.setStartTime(position < 0L ? 0L : position, false);
        }
    }

    /**
     * Every accepted seek, even while paused, publishes a fresh token, which clears the shown
     * frame; only an unpaused session also sets the new start time with seekRequested raised.
     */
    public final void seekTo(long timeUs) {
        if (!this.released && this.ready && !this.fellBack) {
            this.publishPending(this.nextToken.incrementAndGet());
            if (!this.paused) {
                this.setStartTime(timeUs < 0L ? 0L : timeUs, true);
            }
        }
    }

    /**
     * A taskGen from before the last clearRenderState is dropped without touching the slot arrays.
     * Otherwise the slot stops being pending, and another render is requested if work remains and
     * a slot is free.
     */
    public final void onRenderDone(long taskGen, int slot) {
        boolean schedule;
        synchronized (this.lock) {
            if (this.generation != taskGen) {
                return;
            }

            this.slotPending[slot] = false;
            schedule = this.hasPendingWork() && this.freeSlot() >= 0;
        }

        if (schedule) {
            this.scheduleRender(false);
        }
    }

    /**
     * Posted by the render loop once a frame was rendered into slot slotIndex. The bitmap is shown
     * only while the session is live and token is still the current one, and only if it is not
     * older than the frame on screen. Under the lock the slot stops being in use and, when shown,
     * becomes pendingFrame; a pending frame it displaces is marked slotPending and handed back
     * through onRenderDone once the overlay is attached. A slotEntry from an older generation ends
     * the call without touching the slots. Another render is scheduled on the same conditions as
     * in publishPending.
     */
    public final void onFrameRendered(long token, Bitmap bitmap, Ref.LongRef slotEntry, Ref.IntRef slotIndex) {
        boolean shown = !this.released && this.nextToken.get() == token;
        if (shown) {
            FrameView view = (FrameView) this.frameSink;
            if (token >= view.frameId) {
                view.frameId = token;
                view.bitmap = bitmap;
                view.invalidate();
            }
        }
        final long expectedGeneration = slotEntry.element;
        int slot = slotIndex.element;
        int dropped = -1;
        boolean schedule = true;
        synchronized (this.lock) {
            if (this.generation != expectedGeneration) return;
            this.slotInUse[slot] = false;
            if (shown) {
                int pending = this.pendingFrame;
                if (pending >= 0 && pending != slot) {
                    dropped = pending;
                    this.slotPending[pending] = true;
                }
                this.pendingFrame = slot;
            }
            if (!this.renderBlocked && !this.trackChanged && !this.needsFlush && (!this.hasPendingWork() || this.freeSlot() < 0)) {
                schedule = false;
            }
        }
        if (dropped >= 0) {
            final int droppedSlot = dropped;
            ((FrameView) this.frameSink).runWhenAttached(() -> onRenderDone(expectedGeneration, droppedSlot));
        }
        if (schedule) {
            this.scheduleRender(false);
        }
    }

    // Picks a free double-buffer slot, preferring the one matching the frame parity; -1 if none.
    public final int freeSlot() {
        // Example: frameParity 3 prefers slot 1; if pendingFrame is 1, slot 0 is tried next and
        // returned when it is neither in use nor pending.
        int preferred = this.frameParity & 1;
        int pending = this.pendingFrame;
        if (preferred != pending && !this.slotInUse[preferred] && !this.slotPending[preferred]) {
            return preferred;
        }
        int other = preferred ^ 1;
        if (other != pending && !this.slotInUse[other] && !this.slotPending[other]) {
            return other;
        }
        return -1;
    }

    /**
     * Adds the duration to the totals and to the 256-entry ring, and when the log interval has
     * passed on elapsedRealtime it builds a PerfSnapshot under the lock. The log line is
     * written only after the lock is released. A failing clock yields now 0, which suppresses the
     * summary; the first successful reading always logs, because lastLogMillis starts at 0.
     */
    public final void recordRenderTime(long elapsedNanos) {
        PerfSnapshot stats;
        synchronized (this.lock) {
            this.renderCount += 1L;
            this.totalRenderNanos += elapsedNanos;
            if (elapsedNanos > this.maxRenderNanos) {
                this.maxRenderNanos = elapsedNanos;
            }

            int index = this.timingIndex;
            this.renderTimings[index] = elapsedNanos;
            this.timingIndex = (index + 1) % 256;
            if (this.timingCount < 256) {
                this.timingCount += 1;
            }

            long now;
            try {
                now = SystemClock.elapsedRealtime();
            } catch (Throwable e) {
                now = 0L;
            }

            // Emits a summary at most every five seconds.
            if (now > 0L && (this.lastLogMillis == 0L || now - this.lastLogMillis >= 5000L)) {
                this.lastLogMillis = now;
                // Copies only filled entries: before the ring wraps these are the first
                // timingCount values, afterwards all 256.
                long[] sorted = Arrays.copyOf(this.renderTimings, this.timingCount);
                if (sorted.length > 1) {
                    Arrays.sort(sorted);
                }

                // The p95 index is (n-1)*95/100 in integer arithmetic: 256 samples give index 242,
                // 10 give 8 and 1 gives 0. Dividing by 1E06 converts nanoseconds to milliseconds.
                double p95 = sorted[(sorted.length - 1) * 95 / 100] / 1E06;
                double total = this.totalRenderNanos;
                long count = this.renderCount;
                // renderCount was incremented just above, so count is at least 1 and the average
                // never divides by zero.
                stats = new PerfSnapshot(
                        count,
                        this.skippedCount,
                        this.emptyCount,
                        total / count / 1E06,
                        p95,
                        this.maxRenderNanos / 1E06,
                        this.canvasWidth,
                        this.canvasHeight,
                        this.tvBox
                );
            } else {
                stats = null;
            }
        }

        if (stats != null) {
            try {
                Log.i("ExoAssPerf",
                        "[ASS-PERF] canvas=" + stats.canvasWidth + "x" + stats.canvasHeight + " tvBox=" + stats.isTvBox
                        + " rendered=" + stats.renderedFrames + " skipped=" + stats.unchangedFrames
                        + " empty=" + stats.emptyFrames + " avg="
                        + String.format("%.2f", stats.avgRenderMs) + "ms p95="
                        + String.format("%.2f", stats.p95RenderMs) + "ms max="
                        + String.format("%.2f", stats.maxRenderMs) + "ms");
            } catch (Throwable ignored) {
                // Logging failures are not fatal.
            }
        }
    }

    /**
     * Unlike seekTo, this publishes no new token and does nothing while paused; it sets the start
     * time with seekRequested raised.
     */
    public final void onPositionChanged(long positionMs) {
        if (!this.released && this.ready && !this.paused && !this.fellBack) {
            this.setStartTime(positionMs < 0L ? 0L : positionMs, true);
        }
    }

    /**
     * Frees both slots, drops any pending frame and resets parity so freeSlot prefers slot 0
     * again. Bumping generation under the same lock turns onRenderDone calls that carry the old
     * value into no-ops.
     */
    public final void clearRenderState() {
        synchronized (this.lock) {
            this.generation += 1L;
            this.pendingFrame = -1;
            this.slotInUse[0] = false;
            this.slotInUse[1] = false;
            this.slotPending[0] = false;
            this.slotPending[1] = false;
            this.frameParity = 0;
        }
    }

    /**
     * The flag is set before posting so only one callback is outstanding.
     * Choreographer.getInstance throws on a thread without a Looper, and the catch then clears the
     * flag so a later call can post again.
     */
    public final void scheduleFrameCallback() {
        if (!this.frameCallbackPosted && !this.released) {
            this.frameCallbackPosted = true;
            try {
                Choreographer.getInstance().postFrameCallback(this.vsyncCallback);
            } catch (Throwable e) {
                this.frameCallbackPosted = false;
            }
        }
    }

    /**
     * The delay field is divided by 1000 before it is subtracted: a field of 2500000 with timeMs
     * 10000 gives start 7500, and with timeMs 1000 gives -1500, which clamps to 0. Both
     * lastSeekTime and its copy receive the value, and seekRequested is only ever raised here,
     * never cleared. The render request runs outside the lock.
     */
    public final void setStartTime(long timeMs, boolean skipped) {
        synchronized (this.lock) {
            long start = timeMs - this.subtitleDelayMs / 1000L;
            if (start < 0L) {
                start = 0L;
            }

            this.lastSeekTime = start;
            this.lastSeekTimeCopy = start;
            if (skipped) {
                this.seekRequested = true;
            }
        }

        this.scheduleRender(false);
    }

    /**
     * Does nothing unless a callback is marked as posted. The flag is cleared before removal, so a
     * concurrent scheduleFrameCallback may post again right away.
     */
    public final void cancelFrameCallback() {
        if (!this.frameCallbackPosted) {
            return;
        }
        this.frameCallbackPosted = false;
        try {
            Choreographer.getInstance().removeFrameCallback(this.vsyncCallback);
        } catch (Throwable ignored) {
            // Removing a callback that cannot be removed is harmless.
        }
    }

    /**
     * Works in two steps. First, when videoPath is non-empty, fonts newer than fontGeneration are
     * fetched: if a track is already bound and at least one frame has rendered, the context is
     * rebuilt and every font is reloaded; otherwise only the new fonts are added. Second, the
     * track is bound again when the reference differs, force is set or nothing is bound. Returns
     * true when the track is bound or already current, and false after a native failure (with
     * fallback) or when nothing could be loaded.
     */
    public final boolean attachTrack(String videoPath, TrackRef reference, boolean force) {
        if (videoPath != null && videoPath.length() != 0) {
            // The returned pair holds the font list first and the generation reached second, which
            // becomes the starting point for the next fetch.
            Pair chunkPage = this.store.getChunksFrom(this.fontGeneration, videoPath);
            List<AssFont> chunkList = (List<AssFont>) chunkPage.getFirst();
            int lastGeneration = ((Number) chunkPage.getSecond()).intValue();

            if (!chunkList.isEmpty()) {
                if (this.currentRef != null && this.renderCount > 0L) {
                    // Fonts arriving after rendering started need a fresh libass context.
                    this.resetState();
                    // resetState clears currentRef, codecPrivate, nextChunkIndex and
                    // sidecarRevision, so for a non-null reference the binding step below finds no
                    // match and loads the whole track into the new context.
                    if (!this.initContext(videoPath)) {
                        this.switchToFallback("nativeCreate failed on late font reload");
                        return false;
                    }

                    // Reads from generation 0 because the new context holds no fonts at all.
                    Pair reloadPage = this.store.getChunksFrom(0, videoPath);
                    List<AssFont> reloadList = (List<AssFont>) reloadPage.getFirst();
                    int reloadGeneration = ((Number) reloadPage.getSecond()).intValue();

                    for (AssFont font : reloadList) {
                        this.libass.addFont(this.nativeContext, font.name, font.data);
                    }

                    this.fontGeneration = reloadGeneration;
                } else {
                    for (AssFont font : chunkList) {
                        this.libass.addFont(this.nativeContext, font.name, font.data);
                    }

                    this.fontGeneration = lastGeneration;
                }
            }
        }

        // With nothing bound, this is true only for a null reference.
        boolean matches = Objects.equals(this.currentRef, reference);
        if (!matches || force || this.currentRef == null) {
            // Chunks are read from index 0 for a new reference, and from nextChunkIndex when
            // resuming the same one.
            if (reference instanceof EmbeddedKey) {
                if (videoPath != null && videoPath.length() != 0) {
                    int fromIndex = !matches ? 0 : this.nextChunkIndex;
                    EmbeddedKey embeddedKey = (EmbeddedKey) reference;
                    EmbeddedTrackSnapshot snapshot = this.store.getTrackSnapshot(embeddedKey.trackNumber, fromIndex, videoPath);
                    if (snapshot != null) {
                        // Same reference with identical codec private data: only the new chunks
                        // are fed and nextChunkIndex advances, and the method returns true even
                        // when no chunks arrived.
                        if (matches) {
                            byte[] previous = this.codecPrivate;
                            if (previous != null && Arrays.equals(previous, snapshot.codecPrivate)) {
                                if (!((List) snapshot.chunks).isEmpty()) {
                                    for (AssChunk chunk : (List<AssChunk>) snapshot.chunks) {
                                        this.libass.processChunk(this.nativeContext, chunk.data, chunk.startMs, chunk.durationMs);
                                    }
                                    this.nextChunkIndex = snapshot.nextChunkIndex;
                                    return true;
                                }
                                return true;
                            }
                        }

                        // New or changed codec private data reinitialises the track, after which
                        // every chunk is re-read from index 0 and replayed. Empty codec private
                        // data, a null snapshot or an empty videoPath fall through to return
                        // false.
                        if (snapshot.codecPrivate.length != 0) {
                            if (!this.libass.initTrackCodecPrivate(this.nativeContext, snapshot.codecPrivate)) {
                                this.switchToFallback("initTrackCodecPrivate failed");
                                return false;
                            }

                            this.currentRef = reference;
                            this.codecPrivate = snapshot.codecPrivate;
                            this.nextChunkIndex = 0;

                            // If the full re-read yields nothing, the track stays initialised with
                            // no chunks and the call still succeeds.
                            EmbeddedTrackSnapshot fullSnapshot = this.store.getTrackSnapshot(embeddedKey.trackNumber, 0, videoPath);
                            if (fullSnapshot == null) {
                                return true;
                            }
                            for (AssChunk chunk : (List<AssChunk>) fullSnapshot.chunks) {
                                this.libass.processChunk(this.nativeContext, chunk.data, chunk.startMs, chunk.durationMs);
                            }
                            this.nextChunkIndex = fullSnapshot.nextChunkIndex;
                            return true;
                        }
                    }
                }
            } else {
                // Any reference that is neither embedded nor one of the two sidecar kinds throws
                // NoWhenBranchMatchedException.
                if (!(reference instanceof SidecarKey) && !(reference instanceof SidecarFallbackKey)) {
                    throw new NoWhenBranchMatchedException();
                }

                SubtitleFontCache fontCache = this.store;
                SidecarEntry entry;
                // All lookups and scans run under the cache lock, so the LRU contents and order
                // stay fixed while they run.
                synchronized (fontCache.lock) {
                    if (reference instanceof SidecarKey) {
                        entry = (SidecarEntry) fontCache.lruCache.get(((SidecarKey) reference).sidecarKey);
                    } else if (reference instanceof SidecarFallbackKey) {
                        SidecarFallbackKey fallbackKey = (SidecarFallbackKey) reference;
                        // A null label or language becomes empty text in the key; for example,
                        // label null with language "en" looks up "fallback::en".
                        String label = fallbackKey.label == null ? "" : fallbackKey.label;
                        String language = fallbackKey.language == null ? "" : fallbackKey.language;
                        entry = (SidecarEntry) fontCache.lruCache.get("fallback:" + label + ":" + language);
                        if (entry == null) {
                            // Last cached sidecar whose label and language match the given ones.
                            Object lastMatch = null;
                            for (Object value : (Collection) fontCache.lruCache.values()) {
                                SidecarEntry candidate = (SidecarEntry) value;
                                // A null label or language on the key matches any candidate value;
                                // for label "English" with a null language, the last entry
                                // labelled "English" in iteration order wins.
                                if (fallbackKey.label != null && !Objects.equals(candidate.label, fallbackKey.label)
                                        || fallbackKey.language != null && !Objects.equals(candidate.language, fallbackKey.language)) {
                                    continue;
                                }
                                lastMatch = value;
                            }
                            entry = (SidecarEntry) lastMatch;
                            if (entry == null) {
                                // Otherwise the most recently cached sidecar.
                                Collection values = fontCache.lruCache.values();
                                Object last = null;
                                if (values instanceof List) {
                                    List list = (List) values;
                                    if (!list.isEmpty()) {
                                        last = list.get(list.size() - 1);
                                    }
                                } else {
                                    Iterator iterator = values.iterator();
                                    if (iterator.hasNext()) {
                                        last = iterator.next();
                                        while (iterator.hasNext()) {
                                            last = iterator.next();
                                        }
                                    }
                                }
                                entry = (SidecarEntry) last;
                            }
                        }
                    } else {
                        if (!(reference instanceof EmbeddedKey)) {
                            throw new NoWhenBranchMatchedException();
                        }
                        entry = null;
                    }
                }

                // With no entry found, the method ends at the final return false below.
                if (entry != null) {
                    // The same reference with an unchanged revision skips reloading. Otherwise
                    // loadMemoryTrack replaces the track and the revision is kept for the next
                    // comparison.
                    if (matches && entry.revision == this.sidecarRevision) {
                        return true;
                    }
                    if (!this.libass.loadMemoryTrack(this.nativeContext, entry.utf8Data)) {
                        this.switchToFallback("loadMemoryTrack failed");
                        return false;
                    }
                    this.currentRef = reference;
                    this.sidecarRevision = entry.revision;
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Marks the session as fallen back and not ready, which gates seekTo, onPositionChanged,
     * updateFrameCallback and setVisible's restart; the warning is logged only the first time per
     * session. A fresh token is then posted to the dispatcher in a DeferredCall.
     */
    public final void switchToFallback(String reason) {
        this.fellBack = true;
        this.ready = false;
        if (!this.fellbackLogged) {
            this.fellbackLogged = true;
            try {
                Log.w("AssSession", "[ASS] libass runtime fallback (" + reason + "); switching silently to Exo SsaParser");
            } catch (Throwable ignored) {
                // Logging failures are not fatal.
            }
        }

        long token = this.nextToken.incrementAndGet();
        this.dispatcher.post(new DeferredCall(this, token, 1));
    }

    /**
     * A Choreographer callback stays posted only while the session is ready, visible, unpaused,
     * not fallen back and not released; any other combination removes it.
     */
    public final void updateFrameCallback() {
        if (this.ready && this.surfaceVisible && !this.paused && !this.fellBack && !this.released) {
            this.scheduleFrameCallback();
            return;
        }
        this.cancelFrameCallback();
    }
}

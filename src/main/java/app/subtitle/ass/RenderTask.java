/*
 * Drives subtitle rendering for an AssSession in one of two modes. Mode 0 loops: under the session
 * lock it takes and clears every pending request flag. Outside the lock it applies resets, native
 * context setup, frame size and style, then renders one frame into a free canvas bitmap and posts
 * the outcome to the session dispatcher. The loop ends when no request is left or no canvas slot
 * is free, clearing renderRunning both times. Any other mode clears seek state and restarts timing
 * from the session clock.
 */
package app.subtitle.ass;

import android.graphics.Bitmap;

import app.track.TrackRef;
import io.telrivo.player.CacheCallbackTask;

public final class RenderTask implements Runnable {
    public final int mode;
    public final AssSession owner;

    /**
     * Mode 0 selects the render loop, and any other value selects the clock resync.
     */
    public RenderTask(AssSession owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                renderLoop();
                return;
            default:
                AssSession session = this.owner;
                boolean skipClock;
                // frameReady is read and cleared in one locked step and passed on as skipClock.
                synchronized (session.lock) {
                    session.ended = false;
                    skipClock = session.frameReady;
                    session.frameReady = false;
                }
                // Resync only happens for a live, ready, unpaused session that has not switched to
                // fallback.
                if (!session.released && session.ready && !session.paused && !session.fellBack) {
                    long pos = ((Number) session.clock.invoke()).longValue();
                    // A negative clock reading is clamped, so -40 becomes 0.
                    if (pos < 0) pos = 0;
                    session.setStartTime(pos, skipClock);
                }
                return;
        }
    }

    /**
     * Scales width x height down, keeping its aspect ratio, until it fits in capWidth x capHeight;
     * a size that already fits, or a cap side that is not positive, leaves it unscaled.
     */
    static kotlin.Pair fitWithinCap(int width, int height, int capWidth, int capHeight) {
        double scale = 1.0;
        if (capWidth > 0 && width > capWidth) scale = Math.min(scale, (double) capWidth / width);
        if (capHeight > 0 && height > capHeight) scale = Math.min(scale, (double) capHeight / height);
        return new kotlin.Pair((int) Math.round(width * scale), (int) Math.round(height * scale));
    }

    private void renderLoop() {
        final AssSession session = this.owner;

        try {
            while (true) {
                final boolean resetBeforeRender;
                final boolean trackChanged;
                final String loadPath;
                final TrackRef job;
                int vpW;
                int vpH;
                final int frameW;
                final int frameH;
                final AssStyleOverride nextStyle;
                final long pendingTimeMs;
                final boolean seekRequested;
                final boolean restartAfterFlush;
                final boolean forceStyleReload;
                final boolean softReset;

                // All inputs are copied and all flags cleared in one locked step. A request that
                // arrives during rendering sets the flags again and is seen on the next pass
                // instead of being overwritten.
                synchronized (session.lock) {
                    resetBeforeRender = session.renderBlocked;

                    // renderRunning is cleared under the same lock that guards the flags, so
                    // checking for work and stopping are one atomic step.
                    if (!resetBeforeRender && !session.trackChanged && !session.needsRestart
                            && !session.needsFlush && !session.flushPending
                            && session.lastSeekTime == Long.MIN_VALUE) {
                        session.renderRunning = false;
                        return;
                    }
                    loadPath = session.trackPath;
                    job = session.pendingTrackRef;
                    vpW = session.viewportWidth;
                    vpH = session.viewportHeight;
                    frameW = session.videoWidth;
                    frameH = session.videoHeight;
                    nextStyle = session.styleOverride;
                    // Long.MIN_VALUE marks that no render time is pending.
                    pendingTimeMs = session.lastSeekTime;
                    seekRequested = session.seekRequested;
                    restartAfterFlush = session.needsRestart;
                    forceStyleReload = session.needsFlush;
                    softReset = session.flushPending;
                    trackChanged = session.trackChanged;

                    session.lastSeekTime = Long.MIN_VALUE;
                    session.seekRequested = false;
                    session.needsRestart = false;
                    session.needsFlush = false;
                    session.flushPending = false;
                    session.trackChanged = false;
                    session.renderBlocked = false;
                }

                // A blocked render resets the whole session and loops again without rendering.
                if (resetBeforeRender) {
                    session.resetState();
                    continue;
                }
                // On a track change the native track and cached track data are cleared and the
                // font counters reset, then the loop checks the flags again.
                if (trackChanged) {
                    if (session.nativeContext != 0) session.libass.clearTrack(session.nativeContext);
                    session.currentRef = null;
                    session.codecPrivate = null;
                    session.nextChunkIndex = 0;
                    session.sidecarRevision = -1;
                    continue;
                }

                // The flags are already cleared, so a fallen-back or released session makes the
                // loop exit on a later pass.
                if (session.fellBack || session.released) continue;
                if (job == null) continue;
                // An existing native context is reset when its track key no longer matches the
                // path being loaded.
                if (session.nativeContext != 0 && !kotlin.jvm.internal.Intrinsics.areEqual(session.currentTrackKey, loadPath)) {
                    session.resetState();
                }

                if (!session.initContext(loadPath)) {
                    session.switchToFallback("nativeCreate failed");
                    continue;
                }

                // The generation is taken before attaching. If it moves during attach or render,
                // the later checks drop this pass's output.
                final long myGen = session.nextToken.get();
                if (!session.attachTrack(loadPath, job, restartAfterFlush)) {
                    continue;
                }

                synchronized (session.lock) {
                    // ended is set only if pendingTrackRef is still the job taken at the top of this
                    // pass.
                    if (kotlin.jvm.internal.Intrinsics.areEqual(session.pendingTrackRef, job)) {
                        session.ended = true;
                    }
                }

                // canvasWidth and canvasHeight hold the last applied canvas width and height, so
                // sizing reruns when forced or when either is not yet positive.
                if (forceStyleReload || session.canvasWidth <= 0 || session.canvasHeight <= 0) {
                    // A zero viewport dimension falls back to the frame dimension, so a 0x0
                    // viewport with a 1920x1080 frame uses 1920x1080.
                    if (vpW <= 0) vpW = frameW;
                    if (vpH <= 0) vpH = frameH;
                    final kotlin.Pair capSize = fitWithinCap(vpW, vpH, session.capWidth, session.capHeight);
                    final int capWidth = ((Number) capSize.getFirst()).intValue();
                    final int capHeight = ((Number) capSize.getSecond()).intValue();

                    // A non-positive result leaves nothing to draw into, so this pass stops before
                    // rendering.
                    if (capWidth <= 0 || capHeight <= 0) continue;

                    // Native sizing is sent only when the canvas or frame dimensions differ from
                    // the last applied values.
                    if (capWidth != session.canvasWidth || capHeight != session.canvasHeight ||
                            frameW != session.appliedVideoWidth || frameH != session.appliedVideoHeight) {
                        session.libass.setFrameSize(session.nativeContext, capWidth, capHeight, frameW, frameH);

                        // Bitmaps are reallocated only when the canvas size changes, not when only
                        // the frame size does. The old pair is handed to a dispatcher task tagged
                        // with the current generation.
                        if (capWidth != session.canvasWidth || capHeight != session.canvasHeight) {
                            final Bitmap[] bitmaps = session.canvasBitmaps;
                            final Bitmap old0a = bitmaps[0];
                            final Bitmap old0b = bitmaps[1];
                            final kotlin.jvm.functions.Function2 pool = session.bitmapPool;
                            bitmaps[0] = (Bitmap) pool.invoke(capWidth, capHeight);
                            bitmaps[1] = (Bitmap) pool.invoke(capWidth, capHeight);
                            session.clearRenderState();

                            if (old0a != null || old0b != null) {
                                final long tok = session.nextToken.get();
                                session.dispatcher.post(new CacheCallbackTask(session, tok, old0a, old0b, 1));
                            }
                        }
                        // Applied sizes are stored so the comparison above skips unchanged sizes
                        // on later passes.
                        session.canvasWidth = capWidth;
                        session.canvasHeight = capHeight;
                        session.appliedVideoWidth = frameW;
                        session.appliedVideoHeight = frameH;
                    }

                }
                // Style is pushed on a soft reset or when the requested override differs from the
                // one applied.
                if (softReset || !kotlin.jvm.internal.Intrinsics.areEqual(session.appliedStyleOverride, nextStyle)) {
                    session.libass.setStyleOverride(session.nativeContext, nextStyle);
                    session.appliedStyleOverride = nextStyle;
                }

                // Without a pending time only setup work was requested, so nothing is rendered.
                if (pendingTimeMs == Long.MIN_VALUE) continue;
                if (session.nextToken.get() != myGen) continue;

                // Mutable holders let the slot index and generation chosen under the lock travel
                // into the posted result task.
                final kotlin.jvm.internal.Ref.IntRef slotRef = new kotlin.jvm.internal.Ref.IntRef();
                slotRef.element = -1;
                final kotlin.jvm.internal.Ref.LongRef generationRef = new kotlin.jvm.internal.Ref.LongRef();
                boolean bailOut;

                synchronized (session.lock) {
                    final boolean blocked = session.renderBlocked;
                    // A newer reset, track change or flush arrived meanwhile. The pending time and
                    // seek flag are put back unless a reset or track change makes them obsolete,
                    // and a newer time is not overwritten.
                    if (blocked || session.trackChanged || session.needsFlush) {
                        if (session.lastSeekTime == Long.MIN_VALUE && !blocked && !session.trackChanged) {
                            session.lastSeekTime = pendingTimeMs;
                        }
                        if (seekRequested && !blocked && !session.trackChanged) {
                            session.seekRequested = true;
                        }
                        bailOut = false;
                    } else {
                        slotRef.element = session.freeSlot();
                        generationRef.element = session.generation;
                        if (slotRef.element < 0) { //Индекс свободного канваса для рендеринга
                            // With no free slot the request is put back and the loop stops, so a
                            // later pass can render it.
                            if (session.lastSeekTime == Long.MIN_VALUE) session.lastSeekTime = pendingTimeMs;
                            if (seekRequested) session.seekRequested = true;
                            session.renderRunning = false;
                            bailOut = true;
                        } else {
                            bailOut = false;
                        }
                    }
                }

                if (bailOut) return;
                // A slot of -1 here means the request was put back above, so the loop re-reads the
                // flags.
                if (slotRef.element < 0) continue;

                final Bitmap renderBitmap = session.canvasBitmaps[slotRef.element];
                if (renderBitmap == null) {
                    session.switchToFallback("bitmap allocation failed");
                    continue;
                }

                final long t0 = System.nanoTime();
                final int result = session.libass.renderFrame(session.nativeContext, pendingTimeMs, renderBitmap, slotRef.element, seekRequested);
                long elapsed = System.nanoTime() - t0;
                // The elapsed time is clamped to zero so a negative difference is never reported.
                if (elapsed < 0) elapsed = 0;

                // A result made stale by a generation change or a release during rendering is
                // discarded.
                if (session.nextToken.get() != myGen || session.released) {
                    continue;
                }
                // 0 - пустой кадр, 1 - без изменений, 2 - новое изображение. Другое значение - ошибка
                switch (result) {
                    case 0: {
                        synchronized (session.lock) {
                            ++session.emptyCount;
                        }
                        break;
                    }
                    case 1: {
                        synchronized (session.lock) {
                            ++session.skippedCount;
                        }
                        // An unchanged frame still completes its frame token on the dispatcher,
                        // through DeferredCall kind 0.
                        session.dispatcher.post(new DeferredCall(session, myGen, 0));
                        break;
                    }
                    case 2: {
                        synchronized (session.lock) {
                            // The slot is marked only if the generation matches the one read when
                            // the slot was chosen. frameParity points to the other slot: slot 0
                            // gives 1, slot 1 gives 0.
                            if (session.generation == generationRef.element) {
                                session.slotInUse[slotRef.element] = true;
                                session.frameParity = slotRef.element ^ 1;
                            }
                        }

                        session.recordRenderTime(elapsed); //Отчет о работе
                        session.dispatcher.post(() -> session.onFrameRendered(myGen, renderBitmap, generationRef, slotRef));
                        break;
                    }
                    default: {
                        session.switchToFallback("renderFrame error=" + result);
                        break;
                    }
                }
            }
        } catch (final Throwable t) {
            // Any failure moves the session to fallback, named by the exception class.
            // renderRunning is cleared so the session no longer sees the loop as running.
            session.switchToFallback(t.getClass().getSimpleName());
            synchronized (session.lock) {
                session.renderRunning = false;
            }
            return;
        }
    }
}

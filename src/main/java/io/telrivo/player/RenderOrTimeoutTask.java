/*
 * Runs one of two posted callbacks, chosen by which constructor built it. The timeout callback
 * flags a preview session and reports it complete with a "timed out" reason. The render callback
 * shows a finished subtitle bitmap on the session's frame view. Then, under the session lock, it
 * frees the render slot, records which slot holds the latest frame and decides whether another
 * render is needed. Any displaced frame and the next render are handled after the lock is
 * released.
 */
package io.telrivo.player;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Ref;

import app.subtitle.ass.AssSession;
import app.subtitle.ass.FrameView;
import subtitles.RenderTarget;

/**
 * Runnable bodies of two posted tasks; {@code mode} selects which run() to execute:
 * 0 marks a {@code PreviewSession} as timed out, 1 delivers a rendered bitmap of an
 * {@code AssSession} and releases its slot.
 */
public final class RenderOrTimeoutTask implements Runnable {
    /**
     * The fields are untyped so both callbacks can share them; run() casts them back for each
     * mode, so each field must hold the type its constructor stored.
     */
    public final int mode;
    public final Object owner;
    public final Object payload;
    public final long stamp;
    public final Object context;
    public final Object target;

    public RenderOrTimeoutTask(PreviewSession previewSession, u5.n_2 state, long expectedGeneration,
                               PreviewController previewController, MediaRequest media) {
        mode = 0;
        owner = previewSession;
        payload = state;
        stamp = expectedGeneration;
        context = previewController;
        target = media;
    }

    public RenderOrTimeoutTask(AssSession assSession, long generation, Bitmap bitmap,
                               Ref.LongRef slotEntry, Ref.IntRef slotIndex) {
        mode = 1;
        owner = assSession;
        stamp = generation;
        payload = bitmap;
        context = slotEntry;
        target = slotIndex;
    }

    @Override public final void run() {
        switch (mode) {
            case 0: {
                PreviewSession session = (PreviewSession) owner;
                u5.n_2 state = (u5.n_2) payload;
                long expectedGeneration = stamp;
                PreviewController controller = (PreviewController) context;
                MediaRequest req = (MediaRequest) target;
                // The flag is set before the completion call, and completion receives null in
                // place of a result.
                session.isLocal = true;
                PreviewController.onSessionComplete(state, expectedGeneration, controller, req,
                    session, null, "timed out");
                return;
            }
            default: {
                AssSession assSession = (AssSession) owner;
                long generation = stamp;
                Bitmap bitmap = (Bitmap) payload;
                Ref.LongRef slotEntry = (Ref.LongRef) context;
                Ref.IntRef slotIndex = (Ref.IntRef) target;
                boolean needsRender = true;
                // Evaluated outside the lock. The session must be unreleased and its current token
                // must equal this render's generation; otherwise the bitmap is not shown and the
                // slot never becomes the pending frame.
                boolean sidecarOk = !assSession.released && assSession.nextToken.get() == generation;
                if (sidecarOk) {
                    FrameView view = (FrameView) assSession.frameSink;
                    // Only a generation at least as new as the one on screen replaces it, so a
                    // late bitmap from an older render cannot overwrite a newer frame.
                    if (generation >= view.frameId) {
                        view.frameId = generation;
                        view.bitmap = bitmap;
                        view.invalidate();
                    }
                }
                long expectedGeneration = slotEntry.element;
                int slot = slotIndex.element;
                Ref.IntRef drop = new Ref.IntRef(); drop.element = -1;
                synchronized (assSession.lock) {
                    // A slot entry from an older session generation ends the task here: the slot
                    // is not freed and nothing is dropped or rescheduled.
                    if (assSession.generation != expectedGeneration) return;
                    assSession.slotBusy[slot] = false;
                    if (sidecarOk) {
                        int pending = assSession.pendingFrame;
                        // Example: with pendingFrame 2 and this slot 0, slot 2 is marked pending
                        // and queued for dropping, and pendingFrame becomes 0.
                        if (pending >= 0 && pending != slot) {
                            drop.element = pending;
                            assSession.slotPending[pending] = true;
                        }
                        assSession.pendingFrame = slot;
                    }
                    // Rendering is skipped only when nothing forces it and either no events are
                    // pending or every slot is busy.
                    if (!assSession.forceRender && !assSession.dirty && !assSession.invalidated
                            && (!assSession.hasPendingEvents() || assSession.findFreeSlot() < 0)) {
                        needsRender = false;
                    }
                }
                if (drop.element >= 0) {
                    RenderTarget sink = assSession.frameSink;
                    ((FrameView) sink).runWhenAttached(new androidx.media3.exoplayer.video.n0_2(assSession, expectedGeneration, drop, 3));
                }
                if (needsRender) assSession.scheduleRender(false);
                return;
            }
        }
    }
}

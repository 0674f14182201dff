/*
 * Runs seek-preview captures and holds a single queued request in pendingSession. startSession
 * reuses or replaces the cached PreviewSession, sets capturing, posts a 3s timeout on the handler
 * and opens the session's preview, with the result listener running on the single JPEG worker. The
 * same BooleanRef goes to the timeout task, the result listener and the failure path, and
 * finishCapture acts only once per flag. finishCapture then clears capturing and starts
 * pendingSession unless paused. endSession bumps the capture generation, answers any queued
 * request with null and releases the session.
 */
package io.telrivo.player;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import futures.FutureListener;
import futures.ResultFuture;
import kotlin.jvm.internal.Ref;

import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns the cached seek-preview [PreviewSession], the JPEG worker and the preview capture state.
 */
public final class PreviewController {

    public final Context context;
    /**
     * Posts the 3s capture timeout, which is removed again when opening the preview throws.
     */
    public final Handler handler;
    /**
     * Log tag for every [PREVIEW] line written here.
     */
    public final String tag;

    // Single worker for preview JPEG work.
    public final ExecutorService jpegExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(5));
    /** Generation-based barrier for preview JPEG work. */
    public final CachedStreamReader2 captureQueue = new CachedStreamReader2(
            jpegExecutor,
            new ControllerCallback(4, this));

    public final HashMap entries = new HashMap<>();

    /**
     * Cached session. startSession reuses it only for the same uri, key and preview width while
     * isLocal is false, and endSession releases and clears it.
     */
    public PreviewSession session;
    /**
     * Single queued request. finishCapture starts it after a capture unless paused, and endSession
     * answers it with null.
     */
    public MediaRequest pendingSession;
    /**
     * Set by [startSession] while a capture runs; cleared once its result has been delivered, after
     * which a queued [pendingSession] is started.
     */
    public boolean capturing;
    public boolean suspended;
    /**
     * While true, finishCapture leaves pendingSession queued instead of starting it.
     */
    public boolean paused;
    /**
     * Counts consecutive null results on sessions marked isLocal. Any JPEG or endSession resets it
     * to 0.
     */
    public int brokenSessionCount;

    public DecoderMode captureCallback;

    public PreviewController(Context context, Handler handler, String tag) {
        this.context = context;
        this.handler = handler;
        this.tag = tag;
    }

    /**
     * Finishes one capture (only the first call per [done] counts): logs it, tracks broken
     * sessions, hands the JPEG (or null) to the request's reply and starts a queued request.
     */
    public static void finishCapture(Ref.BooleanRef done, long startedAt, PreviewController controller,
            MediaRequest request, PreviewSession session, byte[] jpeg, String outcome) {
        String tag = controller.tag;
        if (!done.element) {
            done.element = true;
            // Both times come from elapsedRealtime, so elapsed is in milliseconds and wall-clock
            // changes do not affect it.
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            long positionMs = request.positionMs;
            long keyframeMs = request.length;
            // Integer division truncates, so 1,500,000 bytes logs as 1464KB.
            long networkKb = session.bytesRead.get() / 1024;
            Log.i(tag, "[PREVIEW] " + positionMs + "ms (keyframe " + keyframeMs + "ms): " + outcome + " in "
                    + elapsed + "ms, network so far " + networkKb + "KB");
            // A JPEG resets the run. A null result counts only when the session has isLocal set,
            // so three such failures in a row log the warning at count 3, and it is logged again
            // on each later one.
            if (jpeg != null) {
                controller.brokenSessionCount = 0;
            } else if (session.isLocal) {
                int count = controller.brokenSessionCount + 1;
                controller.brokenSessionCount = count;
                if (count >= 3) {
                    Log.w(tag, "[PREVIEW] " + count + " broken sessions in a row: no more previews for this item");
                }
            }
            // The reply gets the JPEG or null before capturing is cleared and the next request
            // starts.
            request.reply.invoke(jpeg);
            controller.capturing = false;
            if (!controller.paused) {
                MediaRequest pending = controller.pendingSession;
                // pendingSession is cleared before startSession. If that start fails at once and
                // re-enters finishCapture, the same request is not started twice.
                if (pending != null) {
                    controller.pendingSession = null;
                    controller.startSession(pending);
                }
            }
        }
    }

    /** Drop the active/pending preview sessions. */
    public void endSession() {
        // Invalidate queued JPEG work and cancel the pending decode.
        CachedStreamReader2 queue = captureQueue;
        queue.generation += 1L;
        // pending is read and nulled before deliver(null), so a repeated endSession cannot deliver
        // to the same decode twice.
        ExoVideoMapper pendingDecode = (ExoVideoMapper) queue.pending;
        queue.pending = null;
        if (pendingDecode != null) {
            pendingDecode.deliver(null);
        }
        // Release the UI callback of a queued request.
        MediaRequest pending = pendingSession;
        if (pending != null && pending.reply != null) pending.reply.invoke(null);
        pendingSession = null;
        // The next item starts with a clean broken-session count.
        brokenSessionCount = 0;
        PreviewSession current = session;
        if (current != null) {
            Log.i(tag, "[PREVIEW] session end: " + current.pendingCount + " frames, network "
                    + (current.bytesRead.get() / 1024) + "KB");
            current.release();
        }
        // With no cached session, the next startSession always builds a new one.
        session = null;
    }

    public void startSession(MediaRequest target) {
        // Reuse the current session when it belongs to the same item and is not broken.
        PreviewSession next = null;
        // Reuse needs all four: equal uri, a key matching the session tag (null matches null
        // through Objects.equals), flags equal to previewWidth, and isLocal false. For example,
        // the same uri with a different key builds a new session.
        if (session != null && session.uri.equals(target.uri)
                && Objects.equals(session.tag, target.key)
                && session.previewWidth == target.flags
                && !session.isLocal) {
            next = session;
        }
        if (next == null) {
            // The new session is built before the old one is released, and it then becomes the
            // cached one.
            next = new PreviewSession(this, target);
            PreviewSession previous = session;
            if (previous != null) previous.release();
            session = next;
        }

        // Set before anything can fail, so the failure path below clears it again through
        // finishCapture.
        capturing = true;
        final PreviewSession session = next;
        final long startedAt = SystemClock.elapsedRealtime();
        final MediaRequest openedFor = target;
        // Give the capture at most 3s before it is reported as failed.
        final Ref.BooleanRef signalRef = new Ref.BooleanRef();
        // Receives the same flag, start time and request that finishCapture takes.
        final RenderOrTimeoutTask timeout = new RenderOrTimeoutTask(session, signalRef, startedAt, this, target);
        handler.postDelayed(timeout, 3000);

        final ResultFuture prefetch;
        try {
            // Opens at target.length, the value finishCapture logs as the keyframe time.
            prefetch = session.preview.openSession(target.length);
        } catch (Exception e) {
            // On a synchronous failure, the timeout is cancelled so it cannot fire later. isLocal
            // is set, so this session is not reused and the null result counts toward
            // brokenSessionCount.
            handler.removeCallbacks(timeout);
            session.isLocal = true;
            finishCapture(signalRef, startedAt, this, target, session, null,
                    "failed to start (" + e.getMessage() + ")");
            return;
        }
        // The result is handled on the JPEG worker.
        prefetch.addListener(new FutureListener(0, prefetch, new CachedStreamReader(
                        this, timeout, session, signalRef, startedAt, openedFor)),
                jpegExecutor);
    }

}

/*
 * Delivers at most one JPEG per instance. submitted is the latch, and FrameCaptureCallback reads
 * it to skip encoding once a result has gone out. Later submit calls return false and post
 * nothing.
 */
package io.telrivo.player;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Submits one encoded seek-preview JPEG. Only the first [submit] call wins; it hands any
 * [pendingEncode] to [cancelHandler] and posts the reply to [worker].
 */
public final class FrameSubmitter {
    public final android.os.Handler worker;
    public final kotlin.jvm.functions.Function1 session;
    public final android.os.Handler cancelHandler;
    public final AtomicBoolean submitted = new AtomicBoolean(false);
    /** In-flight work handed to [cancelHandler] when a frame is submitted. */
    public volatile Runnable pendingEncode;

    public FrameSubmitter(kotlin.jvm.functions.Function1 session, android.os.Handler worker, android.os.Handler cancelHandler) {
        this.session = session;
        this.worker = worker;
        this.cancelHandler = cancelHandler;
    }

    /** Returns true if this call won the submit latch. */
    public boolean submit(final byte[] jpeg) {
        // compareAndSet keeps the latch correct even when two threads submit at once.
        if (!submitted.compareAndSet(false, true)) return false;
        Runnable pending = this.pendingEncode;
        if (pending != null) {
            this.cancelHandler.post(pending);
        }
        ReadReply readReply = new ReadReply(5, this, jpeg);
        worker.post(readReply);
        return true;
    }

}

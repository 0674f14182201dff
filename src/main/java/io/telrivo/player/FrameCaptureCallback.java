/*
 * Handles one PixelCopy result, and the completed flag lets only the first invocation act. A
 * status of 0 encodes the frame and completes the request with the bytes, but only while the
 * compressor is not released and the request is not yet submitted. Every other outcome completes
 * the request with null. The frame data is then released, and release errors are swallowed.
 */
package io.telrivo.player;

import frames.FrameReleaser;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles a PixelCopy status once: encodes the frame if it is still wanted, completes the request
 * and releases the frame data.
 */
public final class FrameCaptureCallback implements Function1 {
    public final AtomicBoolean completed;
    public final PendingBufferTracker compressor;
    public final ViewDispatcher log;
    public final FrameSubmitter request;
    public final BitmapTransform encoder;
    public final Object frameData;
    public final FrameReleaser releaser;

    public FrameCaptureCallback(AtomicBoolean completed,
                         PendingBufferTracker compressor,
                         ViewDispatcher log,
                         FrameSubmitter request,
                         BitmapTransform encoder,
                         Object frameData,
                         FrameReleaser releaser) {
        this.completed = completed;
        this.compressor = compressor;
        this.log = log;
        this.request = request;
        this.encoder = encoder;
        this.frameData = frameData;
        this.releaser = releaser;
    }

    @Override
    public Object invoke(Object value) {
        PendingBufferTracker compressor = this.compressor;
        FrameSubmitter request = this.request;
        Object frameData = this.frameData;
        AtomicBoolean completed = this.completed;
        int status = (Integer) value;
        // Later calls return at once and neither complete nor release anything.
        if (!completed.compareAndSet(false, true)) {
            return Unit.INSTANCE;
        }
        try {
            // 0 is PixelCopy.SUCCESS. Any other status is logged with its code.
            if (status != 0) {
                log.post("captureFrame: PixelCopy failed (" + status + ")");
                compressor.completeBuffer(request, null);
            } else if (!compressor.released && !request.submitted.get()) {
                compressor.completeBuffer(request, (byte[]) encoder.apply(frameData));
            } else {
                compressor.completeBuffer(request, null);
            }
        } catch (Throwable error) {
            // An encode failure still completes the request with null. If that completion itself
            // throws, the frame is released before the error is rethrown.
            try {
                log.post("captureFrame: compress failed (" + error.getMessage() + ")");
                compressor.completeBuffer(request, null);
            } catch (Throwable reportError) {
                try {
                    this.releaser.release(frameData);
                } catch (Throwable ignored) {
                }
                throw reportError;
            }
        }
        // Runs after every path that does not throw, whether it succeeded or failed.
        try {
            this.releaser.release(frameData);
        } catch (Throwable ignored) {
        }
        return Unit.INSTANCE;
    }
}

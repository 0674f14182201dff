/*
 * Captures one frame into a bitmap for a request of the controller. run first checks that the
 * controller is not released and the request not yet submitted. It then allocates a width by
 * height bitmap, checks both conditions again, and starts a copy through surfaceCopier. A
 * FrameCaptureCallback gets the bitmap, the recycler and the shared done flag for that copy. On
 * each failure path here, any allocated bitmap is recycled and completeBuffer is called with null.
 */
package io.telrivo.player;

import a6.BitmapRecycler;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FrameCaptureTask implements Runnable {
    public final BitmapAllocator bitmapAllocator;
    public final PendingBufferTracker controller;
    public final FrameSubmitter request;
    public final int width;
    public final int height;
    public final BitmapRecycler bitmapRecycler;
    public final CacheDegradeCallback surfaceCopier;
    public final ViewDispatcher logger;
    public final BitmapTransform callback;

    public FrameCaptureTask(PendingBufferTracker controller, FrameSubmitter request, BitmapAllocator bitmapAllocator, int width, int height, ViewDispatcher logger, BitmapRecycler bitmapRecycler, CacheDegradeCallback surfaceCopier, BitmapTransform callback) {
        this.controller = controller;
        this.request = request;
        this.bitmapAllocator = bitmapAllocator;
        this.width = width;
        this.height = height;
        this.logger = logger;
        this.bitmapRecycler = bitmapRecycler;
        this.surfaceCopier = surfaceCopier;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Checking before allocating avoids creating a bitmap for a request that is already
        // released or submitted.
        if ((this.controller).released || (this.request).submitted.get()) {
            (this.controller).completeBuffer(this.request, null);
        } else {
            Object bitmap;

            try {
                bitmap = this.bitmapAllocator.allocate(this.width, this.height);
            } catch (Throwable allocError) {
                this.logger.log("captureFrame: bitmap alloc failed (" + allocError.getMessage() + ")");
                (this.controller).completeBuffer(this.request, null);
                return;
            }

            // Checked again after allocation, so a release or submission seen at this point still
            // stops the copy and frees the new bitmap.
            if ((this.controller).released || (this.request).submitted.get()) {
                try {
                    // Recycle errors are swallowed so completeBuffer below still runs.
                    this.bitmapRecycler.recycle(bitmap);
                } catch (Throwable ignored) {
                }

                (this.controller).completeBuffer(this.request, null);
                return;
            }

            // Guards against completing the request twice (copy callback vs. failure here).
            AtomicBoolean done = new AtomicBoolean(false);

            try {
                this.surfaceCopier.copy(bitmap, new FrameCaptureCallback(done, this.controller, this.logger, this.request, this.callback, bitmap, this.bitmapRecycler));
            } catch (IllegalArgumentException invalidSurface) {
                // If the callback has already set done, this path logs nothing and does not
                // complete the request again.
                if (done.compareAndSet(false, true)) {
                    this.logger.log("captureFrame: surface invalid (" + invalidSurface.getMessage() + ")");

                    try {
                        this.bitmapRecycler.recycle(bitmap);
                    } catch (Throwable ignored) {
                    }

                    (this.controller).completeBuffer(this.request, null);
                }
            } catch (Throwable copyError) {
                if (done.compareAndSet(false, true)) {
                    this.logger.log("captureFrame: PixelCopy failed (" + copyError.getMessage() + ")");

                    try {
                        this.bitmapRecycler.recycle(bitmap);
                    } catch (Throwable ignored) {
                    }

                    this.controller.completeBuffer(this.request, null);
                }
            }

        }
    }
}

/*
 * Runnable whose constructor fixes its mode. The y2.a_2 constructor sets kind 0: JPEG-compress the
 * bitmap and post a FrameEncodeTask to the controller's handler. The Throwable constructor sets
 * kind 1: cancel the pending timeout, mark the request local, and complete the session with a
 * decode-failure message. source holds the image data or the error according to kind, and run
 * casts it back accordingly.
 */
package io.telrivo.player;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/** Either JPEG-encodes a decoded bitmap and posts the result to the controller, or reports a decode failure. */
public final class JpegEncodeTask implements Runnable {
    public final int kind;
    public final long startedAtMs;
    public final u5.n_2 callback;
    public final MediaRequest options;
    public final PreviewCallback request;
    public final PreviewController host;
    public final Object source;
    public final PreviewTimeout timeout;

    public JpegEncodeTask(PreviewController host, PreviewTimeout timeout, PreviewCallback request, Throwable error, u5.n_2 callback, long startedAtMs, MediaRequest options) {
        this.kind = 1;
        this.source = error;
        this.host = host;
        this.request = request;
        this.callback = callback;
        this.startedAtMs = startedAtMs;
        this.options = options;
        this.timeout = timeout;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                y2.a_2 imageData = (y2.a_2) this.source;
                Bitmap bitmap = imageData.b;
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Quality 80 on the 0–100 scale. The boolean result is passed on to
                // FrameEncodeTask without being checked here, so a failed compression still posts
                // the follow-up task.
                boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                // Dimensions as width x height, for example "1920x1080".
                String size = bitmap.getWidth() + "x" + bitmap.getHeight();
                PreviewController previewController = this.host;
                // This path hands the encoded bytes to the controller's handler and leaves the
                // timeout callback in place.
                previewController.handler.post(new FrameEncodeTask(previewController, this.timeout, this.request, compressed, outputStream, size, this.callback, this.startedAtMs, this.options));
                return;
            default:
                Throwable originalError = (Throwable) this.source;
                PreviewController controller = this.host;
                // Removing the timeout first prevents it from also firing for a request already
                // reported as failed.
                controller.handler.removeCallbacks(this.timeout);
                this.request.isLocal = true;
                // For example "decode failed (IOException: bad header)". An exception with no
                // message yields "...: null)".
                String message = "decode failed (" + originalError.getClass().getSimpleName() + ": " + originalError.getMessage() + ")";
                // null goes in the result slot because no image was produced.
                PreviewController.onSessionComplete(this.callback, this.startedAtMs, controller, this.options, this.request, null, message);
                return;
        }
    }

    public JpegEncodeTask(y2.a_2 imageData, PreviewController host, PreviewTimeout timeout, PreviewCallback request, u5.n_2 callback, long startedAtMs, MediaRequest options) {
        this.kind = 0;
        this.source = imageData;
        this.host = host;
        this.timeout = timeout;
        this.request = request;
        this.callback = callback;
        this.startedAtMs = startedAtMs;
        this.options = options;
    }
}

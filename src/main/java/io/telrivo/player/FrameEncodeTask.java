/*
 * Delivers the outcome of one frame encode. run takes timeoutTask off controller.handler, raises
 * session.pendingCount, and then passes the captured values to
 * PreviewController.onSessionComplete. When encoded is true, the call gets the bytes of output and
 * a message with label and the size in KB. When encoded is false, it gets null bytes and the
 * message JPEG failed.
 */
package io.telrivo.player;

import java.io.ByteArrayOutputStream;

public final class FrameEncodeTask implements Runnable {
    public final PreviewController controller;
    public final RenderOrTimeoutTask timeoutTask;
    public final PreviewSession session;
    public final u5.n_2 ref;
    public final long startTime;
    public final MediaRequest request;
    public final String label;
    public final boolean encoded;
    public final ByteArrayOutputStream output;

    public FrameEncodeTask(PreviewController controller, RenderOrTimeoutTask timeoutTask, PreviewSession session,
                           boolean encoded, ByteArrayOutputStream output, String label, u5.n_2 ref, long startTime,
                           MediaRequest request) {
        this.controller = controller; this.timeoutTask = timeoutTask; this.session = session; this.encoded = encoded;
        this.output = output; this.label = label; this.ref = ref; this.startTime = startTime; this.request = request;
    }

    @Override
    public void run() {
        PreviewController controller = this.controller;
        RenderOrTimeoutTask timeoutTask = this.timeoutTask;
        PreviewSession session = this.session;
        boolean encoded = this.encoded;
        ByteArrayOutputStream output = this.output;
        String label = this.label;
        u5.n_2 ref = this.ref;
        long startTime = this.startTime;
        MediaRequest request = this.request;
        // Both steps run before onSessionComplete, so that call already sees the raised
        // pendingCount and a handler with this timeout no longer queued.
        controller.handler.removeCallbacks(timeoutTask); session.pendingCount++;
        byte[] bytes = encoded ? output.toByteArray() : null;
        // The size uses integer division, so 52300 bytes reads as 51KB.
        String message = encoded ? "frame " + label + " " + (output.size() / 1024) + "KB" : "JPEG failed";
        PreviewController.onSessionComplete(ref, startTime, controller, request, session, bytes, message);
    }
}

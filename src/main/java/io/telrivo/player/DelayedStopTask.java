/*
 * A Runnable that, when the reader is still idle at the scheduled position, takes the reader's
 * consumer as a PendingRequest and clears it. It then either hands the request to the listener or
 * calls the failure handler followed by the request's b(null).
 */
package io.telrivo.player;

/**
 * Releases the reader's pending request later, but only if the reader has neither
 * reached its end nor moved from the position it had when this task was scheduled.
 */
public final class DelayedStopTask implements Runnable {

    public final CachedStreamReader2 reader;
    public final long expectedPosition;
    public final boolean notifyOnly;
    public final RequestListener listener;
    public final FailureHandler callback;

    public DelayedStopTask(
        CachedStreamReader2 reader,
        long expectedPosition,
        boolean notifyOnly,
        RequestListener listener,
        FailureHandler callback
    ) {
        this.reader = reader;
        this.expectedPosition = expectedPosition;
        this.notifyOnly = notifyOnly;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Comparing with the position captured at scheduling turns the task into a no-op once any
        // read has advanced the reader.
        if (reader.reachedEnd || expectedPosition != reader.position) {
            return;
        }

        // The cast expects any set consumer to be a PendingRequest; a null consumer leaves nothing
        // to stop.
        PendingRequest request = (PendingRequest) reader.consumer;
        if (request == null) {
            return;
        }
        // Detach the request first so the reader no longer reports to it
        reader.consumer = null;

        // With notifyOnly set, only the listener is called; the failure handler and b(null) are
        // skipped.
        if (notifyOnly) {
            listener.b(request);
            return;
        }
        callback.a();
        request.b(null);
    }
}

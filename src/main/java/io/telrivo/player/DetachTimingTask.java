/*
 * Deferred action run against a DolbyVisionGlRenderer, chosen by kind. Kind 0 clears the output
 * surface and kind 1 releases GL. Any other kind clears the surface, logs the frame-timing summary
 * if any frames were timed, and then resets the renderer's per-session metadata, last-frame,
 * overload and timing state. Every branch returns Unit.INSTANCE.
 */
package io.telrivo.player;

/** Deferred renderer action: detaches the output surface, releases GL, or detaches and resets the per-session timing state. */
public final class DetachTimingTask implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final DolbyVisionGlRenderer owner;

    public DetachTimingTask(DolbyVisionGlRenderer owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.owner.setOutputSurface(null);
                return kotlin.Unit.INSTANCE;
            case 1:
                this.owner.releaseGl();
                return kotlin.Unit.INSTANCE;
            default:
                DolbyVisionGlRenderer renderer = this.owner;
                renderer.setOutputSurface(null);
                // A session with no timed frames is not logged at all. The logged figures come
                // from renderer.stats, not from the raw counters zeroed below.
                if (renderer.timedFrameCount > 0) {
                    VideoOutputMode mode = renderer.stats.mode;
                    long frames = renderer.stats.frames;
                    // Each figure is formatted with "%.2f", which rounds to
                    // two decimals using the default locale, so 16.666 becomes "16.67".
                    String avgMs = String.format("%.2f", renderer.stats.avgFrameMs);
                    String p95Ms = String.format("%.2f", renderer.stats.p95FrameMs);
                    String maxMs = String.format("%.2f", renderer.stats.maxFrameMs);
                    long dropped = renderer.stats.dropped;
                    String message = "[DV] detach timing mode=" + mode + " frames=" + frames + " avgMs=" + avgMs
                            + " p95Ms=" + p95Ms + " maxMs=" + maxMs + " dropped=" + dropped;
                    logging.Logger.log(renderer.log, "ExoVideoView", 'i', message, null);
                }
                // The reset follows the log line, so the next surface starts with no pending
                // metadata, no last RPU frame or HDR parameters, and every counter at zero.
                renderer.pendingMetadata.clear();
                renderer.lastRpu = null;
                renderer.lastHdrParams = null;
                renderer.hasFrame = false;
                renderer.undrawableStreak = 0;
                // Both of overloadTracker's fields warmupFrames and overloadStreak are zeroed in place, not replaced.
                stats.OverloadCounter overloadCounter = renderer.overloadTracker;
                overloadCounter.warmupFrames = 0;
                overloadCounter.overloadStreak = 0;
                renderer.timedFrameCount = 0L;
                renderer.totalSwapNanos = 0L;
                renderer.maxSwapNanos = 0L;
                renderer.totalDrawNanos = 0L;
                renderer.droppedFrameCount = 0L;
                renderer.ringIndex = 0;
                return kotlin.Unit.INSTANCE;
        }
    }
}

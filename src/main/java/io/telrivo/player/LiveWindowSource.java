/*
 * Wraps a media source so that each timeline it reports is replaced by a mode 0
 * LiveWindowTimeline, which applies windowStart to window queries.
 */
package io.telrivo.player;

public final class LiveWindowSource extends i1.WrappingMediaSource {
    public final long windowStart;
    public LiveWindowSource(i1.MediaSource source, long windowStart) {
        super(source);
        this.windowStart = windowStart;
    }

    @Override
    public final void A(m0.Timeline newTimeline) {
        u5.Intrinsics.e(newTimeline, "newTimeline");
        p(new LiveWindowTimeline(newTimeline, this));
    }
}

/*
 * Wraps a media timeline and overrides a single lookup per mode. Mode 0, built with a
 * LiveWindowSource, changes only window queries. Mode 1 changes only period queries and keeps a
 * reusable m0.Window in holder for them. Each call that its mode does not override goes straight
 * to the forwarding parent.
 */
package io.telrivo.player;

public final class LiveWindowTimeline extends i1.ForwardingTimeline {

    public final int mode;
    /**
     * Holds the LiveWindowSource in mode 0 and the scratch Window in mode 1, so each read of it is
     * cast according to mode.
     */
    public final Object holder;

    public LiveWindowTimeline(m0.Timeline timeline, LiveWindowSource source) {
        super(timeline);
        this.mode = 0;
        this.holder = source;
    }

    public LiveWindowTimeline(m0.Timeline timeline) {
        super(timeline);
        this.mode = 1;
        this.holder = new m0.Window();
    }

    @Override
    public m0.Period f(int periodIndex, m0.Period period, boolean flag) {
        switch (this.mode) {
            case 1:
                m0.Timeline timeline = this.e;
                m0.Period result = timeline.f(periodIndex, period, flag);
                // Reuses the holder window for each period query instead of allocating a new one;
                // the period's result.c selects which window is examined.
                boolean live = timeline.m(result.c, (m0.Window) this.holder, 0L).a();
                if (live) {
                    result.h(period.a, period.b, period.c, period.d, period.e, m0.AdPlaybackState.c, true);
                } else {
                    result.f = true;
                }
                return result;
            default:
                return super.f(periodIndex, period, flag);
        }
    }

    @Override
    public m0.Window m(int i, m0.Window window, long j) {
        switch (this.mode) {
            case 0:
                LiveWindowSource source = (LiveWindowSource) this.holder;
                u5.Intrinsics.e(window, "window");
                super.m(i, window, j);
                if (window.h) {
                    long durationUs = window.m;
                    // Start at the fixed window position unless it lies past the known duration.
                    if (durationUs == -9223372036854775807L || source.windowStart < durationUs) {
                        window.l = source.windowStart;
                    }
                }
                return window;
            default:
                return super.m(i, window, j);
        }
    }
}

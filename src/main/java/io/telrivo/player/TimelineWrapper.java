package io.telrivo.player;

import model.AdState;
import model.MediaTimeline;
import model.TimelinePeriod;
import model.TimelineWindow;

import source.DelegatingTimeline;

/**
 * Mode 0 moves the default position of dynamic windows to the live offset; mode 1 rewrites periods
 * depending on whether their window is live.
 */
public final class TimelineWrapper extends DelegatingTimeline {
    public final Object holder;
    public final int mode;

    public TimelineWrapper(MediaTimeline timeline) {
        super(timeline);
        this.mode = 1;
        this.holder = new TimelineWindow();
    }

    public TimelineWrapper(MediaTimeline timeline, LiveOffsetMediaSource liveOffsetMediaSource) {
        super(timeline);
        this.mode = 0;
        this.holder = liveOffsetMediaSource;
    }

    @Override
    public final TimelinePeriod getPeriod(int periodIndex, TimelinePeriod period, boolean setIds) {
        int currentMode = this.mode;
        if (currentMode == 0) {
            return super.getPeriod(periodIndex, period, setIds);
        }
        if (currentMode != 1) {
            return super.getPeriod(periodIndex, period, setIds);
        }
        MediaTimeline inner = this.delegate;
        TimelinePeriod result = inner.getPeriod(periodIndex, period, setIds);
        TimelineWindow window = (TimelineWindow) this.holder;
        // One TimelineWindow per wrapper is reused for this lookup; live windows get the period
        // rebuilt with AdState.NONE, others are marked placeholder.
        if (inner.getWindow(result.windowIndex, window, 0L).isLive()) {
            result.set(period.id, period.uid, period.windowIndex, period.duration, period.offset, AdState.NONE, true);
        } else {
            result.placeholder = true;
        }
        return result;
    }

    @Override
    public final TimelineWindow getWindow(int windowIndex, TimelineWindow window, long positionProjection) {
        int currentMode = this.mode;
        if (currentMode == 0) {
            super.getWindow(windowIndex, window, positionProjection);
            if (window.dynamic) {
                long duration = window.duration;
                LiveOffsetMediaSource liveOffsetMediaSource = (LiveOffsetMediaSource) this.holder;
                // -9223372036854775807L marks an unset duration
                if (duration == -9223372036854775807L || liveOffsetMediaSource.liveOffset < duration) {
                    window.defaultPosition = liveOffsetMediaSource.liveOffset;
                }
            }
            return window;
        }
        return super.getWindow(windowIndex, window, positionProjection);
    }
}

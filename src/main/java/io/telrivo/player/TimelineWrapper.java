/*
 * Forwards a timeline with one of two adjustments chosen by the constructor: mode 0, built with a
 * LiveOffsetMediaSource, moves the default position of dynamic windows to its liveOffset; mode 1
 * marks every period as a placeholder and strips ad state from the periods of live windows.
 */
package io.telrivo.player;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingTimeline;
import androidx.media3.common.Timeline;

public final class TimelineWrapper extends ForwardingTimeline {
    /**
     * Holds the LiveOffsetMediaSource in mode 0 and a scratch Timeline.Window in mode 1, and the
     * cast in each branch depends on mode matching.
     */
    public final Object holder;
    public final int mode;

    public TimelineWrapper(Timeline timeline) {
        super(timeline);
        this.mode = 1;
        this.holder = new Timeline.Window();
    }

    public TimelineWrapper(Timeline timeline, LiveOffsetMediaSource liveOffsetMediaSource) {
        super(timeline);
        this.mode = 0;
        this.holder = liveOffsetMediaSource;
    }

    @Override
    public final Timeline.Period getPeriod(int periodIndex, Timeline.Period period, boolean setIds) {
        int currentMode = this.mode;
        if (currentMode == 0) {
            return super.getPeriod(periodIndex, period, setIds);
        }
        if (currentMode != 1) {
            return super.getPeriod(periodIndex, period, setIds);
        }
        Timeline inner = this.timeline;
        Timeline.Period result = inner.getPeriod(periodIndex, period, setIds);
        Timeline.Window window = (Timeline.Window) this.holder;
        // One Timeline.Window per wrapper is reused for this lookup; live windows get the period
        // rebuilt with AdPlaybackState.NONE, others are marked placeholder.
        if (inner.getWindow(result.windowIndex, window, 0L).isLive()) {
            // Period.set takes the placeholder flag as its final argument, so live periods also
            // end up as placeholders; the other fields are copied back from the period that was
            // just populated.
            result.set(period.id, period.uid, period.windowIndex, period.durationUs, period.positionInWindowUs, AdPlaybackState.NONE, true);
        } else {
            result.isPlaceholder = true;
        }
        return result;
    }

    @Override
    public final Timeline.Window getWindow(int windowIndex, Timeline.Window window, long positionProjection) {
        int currentMode = this.mode;
        if (currentMode == 0) {
            super.getWindow(windowIndex, window, positionProjection);
            if (window.isDynamic) {
                long duration = window.durationUs;
                LiveOffsetMediaSource liveOffsetMediaSource = (LiveOffsetMediaSource) this.holder;
                // With durationUs 30000000 and liveOffset 10000000, the default becomes 10 s; a
                // liveOffset of 40000000 lies past the end, so the child's default is kept, while
                // an unknown duration always accepts the offset.
                if (duration == C.TIME_UNSET || liveOffsetMediaSource.liveOffset < duration) {
                    window.defaultPositionUs = liveOffsetMediaSource.liveOffset;
                }
            }
            return window;
        }
        return super.getWindow(windowIndex, window, positionProjection);
    }
}

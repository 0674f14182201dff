package io.telrivo.player;

import model.MediaTimeline;

import source.SourceBase;
import source.WrappingSource;

public final class LiveOffsetMediaSource extends WrappingSource {
    public final long liveOffset;

    public LiveOffsetMediaSource(SourceBase child, long liveOffset) {
        super(child);
        this.liveOffset = liveOffset;
    }

    @Override
    public final void onTimelineChanged(MediaTimeline newTimeline) {
        // Wraps every new child timeline so dynamic windows default to liveOffset.
        publishTimeline(new TimelineWrapper(newTimeline, this));
    }
}

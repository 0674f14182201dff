/*
 * Wraps a child media source and republishes each timeline it reports through a TimelineWrapper,
 * which uses liveOffset, in microseconds, as the default start position of dynamic windows.
 */
package io.telrivo.player;

import androidx.media3.common.Timeline;

import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.WrappingMediaSource;

public final class LiveOffsetMediaSource extends WrappingMediaSource {
    public final long liveOffset;

    public LiveOffsetMediaSource(MediaSource child, long liveOffset) {
        super(child);
        this.liveOffset = liveOffset;
    }

    @Override
    protected final void onChildSourceInfoRefreshed(Timeline newTimeline) {
        refreshSourceInfo(new TimelineWrapper(newTimeline, this));
    }
}

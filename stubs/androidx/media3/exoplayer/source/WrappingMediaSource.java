/* Stand-in for Media3 WrappingMediaSource (called members only). */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import java.io.IOException;

/** Wraps one child source; each timeline the child reports passes through onChildSourceInfoRefreshed. */
public abstract class WrappingMediaSource implements MediaSource {
    protected final MediaSource mediaSource;
    private Timeline timeline;

    protected WrappingMediaSource(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaSource.getMediaItem();
    }

    @Override
    public void loadFirstBytes() throws IOException {
        mediaSource.loadFirstBytes();
    }

    /** Called with each new timeline of the child; by default publishes it unchanged. */
    protected void onChildSourceInfoRefreshed(Timeline newTimeline) {
        refreshSourceInfo(newTimeline);
    }

    /** Publishes the timeline of this source. */
    protected final void refreshSourceInfo(Timeline timeline) {
        this.timeline = timeline;
    }
}

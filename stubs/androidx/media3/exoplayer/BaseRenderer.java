/* Stand-in for Media3 BaseRenderer (called members only). The stand-in engine decodes nothing, so
 * no sample stream is attached and readSource reads nothing. */
package androidx.media3.exoplayer;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Timeline;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.source.MediaSource;
import java.io.IOException;

public abstract class BaseRenderer implements Renderer, RendererCapabilities {
    private final int trackType;
    private Timeline timeline = Timeline.EMPTY;
    private long streamOffsetUs;
    private boolean streamIsFinal;

    public BaseRenderer(int trackType) {
        this.trackType = trackType;
    }

    @Override
    public final int getTrackType() {
        return trackType;
    }

    @Override
    public void handleMessage(int messageType, Object message) {}

    public final void setTimeline(Timeline timeline) {
        this.timeline = timeline;
    }

    protected final Timeline getTimeline() {
        return timeline;
    }

    /**
     * Always 0 in this stub, since no stream is ever attached; Media3 sets it when a stream is
     * replaced.
     */
    protected final long getStreamOffsetUs() {
        return streamOffsetUs;
    }

    public final void setCurrentStreamFinal() {
        streamIsFinal = true;
    }

    public final boolean isCurrentStreamFinal() {
        return streamIsFinal;
    }

    public final void maybeThrowStreamError() throws IOException {}

    protected final int readSource(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
        return C.RESULT_NOTHING_READ;
    }

    protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs,
            MediaSource.MediaPeriodId mediaPeriodId) {}

    protected void onPositionReset(long positionUs, boolean joining, boolean sampleStreamIsResetToKeyFrame) {}

    protected void onDisabled() {}

    protected void onReset() {}

    protected void onRelease() {}

    @Override
    public final void resetPosition(long positionUs) {
        streamIsFinal = false;
        onPositionReset(positionUs, false, true);
    }

    @Override
    public final void disable() {
        // This stub has no state check, unlike Media3, which asserts the renderer is enabled and
        // clears its stream before onDisabled.
        onDisabled();
    }

    @Override
    public final void reset() {
        onReset();
    }

    @Override
    public final void release() {
        onRelease();
    }
}

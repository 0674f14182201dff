/* Stand-in for Media3 MediaSource (called members only). */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import java.io.IOException;
import java.util.Objects;

public interface MediaSource {
    MediaItem getMediaItem();

    /** Stand-in for preparing the source: reads the media's first bytes, throwing when they can't be read. */
    default void loadFirstBytes() throws IOException {
    }

    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }

    final class MediaPeriodId {
        public final Object periodUid;

        public MediaPeriodId(Object periodUid) {
            this.periodUid = periodUid;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof MediaPeriodId && Objects.equals(periodUid, ((MediaPeriodId) other).periodUid);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(periodUid);
        }
    }
}

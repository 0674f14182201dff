/*
 * Stand-in for Media3's VideoFrameMetadataListener (library not available here): told about each
 * video frame just before it is released for rendering.
 */
package androidx.media3.exoplayer.video;

import android.media.MediaFormat;
import androidx.media3.common.Format;

public interface VideoFrameMetadataListener {
    void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat);
}

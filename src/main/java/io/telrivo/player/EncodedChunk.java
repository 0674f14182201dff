/*
 * Holds one immutable encoded sample: its time, format, duration, flags and payload. The data
 * array reference is stored as passed, not copied.
 */
package io.telrivo.player;

public final class EncodedChunk {

    public final long timeUs;

    public final androidx.media3.common.Format format;

    public final long durationUs;
    public final int flags;
    public final byte[] data;
    public EncodedChunk(long timeUs, androidx.media3.common.Format format, long durationUs, int flags, byte[] data) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(format, "format");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, "data");
        this.timeUs = timeUs;
        this.format = format;
        this.durationUs = durationUs;
        this.flags = flags;
        this.data = data;
    }

}

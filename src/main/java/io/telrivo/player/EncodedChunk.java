/*
 * Holds one immutable encoded sample: its epoch, format, time, flags and payload. The data
 * array reference is stored as passed, not copied.
 */
package io.telrivo.player;

public final class EncodedChunk {

    public final long epoch;

    public final androidx.media3.common.Format format;

    public final long timeUs;
    public final int flags;
    public final byte[] data;
    public EncodedChunk(long epoch, androidx.media3.common.Format format, long timeUs, int flags, byte[] data) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(format, "format");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, "data");
        this.epoch = epoch;
        this.format = format;
        this.timeUs = timeUs;
        this.flags = flags;
        this.data = data;
    }

}

/*
 * Holds one immutable encoded sample: its time, format, duration, flags and payload. The data
 * array reference is stored as passed, not copied.
 */
package io.telrivo.player;

public final class EncodedChunk {

    public final long timeUs;

    public final m0.Format format;

    public final long durationUs;
    public final int flags;
    public final byte[] data;
    public EncodedChunk(long timeUs, m0.Format format, long durationUs, int flags, byte[] data) {
        u5.Intrinsics.e(format, "format");
        u5.Intrinsics.e(data, "data");
        this.timeUs = timeUs;
        this.format = format;
        this.durationUs = durationUs;
        this.flags = flags;
        this.data = data;
    }

}

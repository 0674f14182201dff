/*
 * Bundles a sample's time, format, duration, flags and byte array in final fields; the array
 * reference is kept as passed, not copied.
 */
package io.telrivo.player;

public final class CachedChunk {
    public final long timeUs;
    public final androidx.media3.common.Format format;
    public final long durationUs;
    public final int flags;
    public final byte[] data;

    public CachedChunk(long timeUs, androidx.media3.common.Format format, long durationUs, int flags, byte[] data) {
        this.timeUs = timeUs;
        this.format = format;
        this.durationUs = durationUs;
        this.flags = flags;
        this.data = data;
    }
}

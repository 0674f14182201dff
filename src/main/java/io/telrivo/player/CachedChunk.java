/*
 * Bundles a sample's index, format, time, flags and byte array in final fields; the array
 * reference is kept as passed, not copied.
 */
package io.telrivo.player;

public final class CachedChunk {
    public final long index;
    public final androidx.media3.common.Format format;
    public final long timeUs;
    public final int flags;
    public final byte[] data;

    public CachedChunk(long index, androidx.media3.common.Format format, long timeUs, int flags, byte[] data) {
        this.index = index;
        this.format = format;
        this.timeUs = timeUs;
        this.flags = flags;
        this.data = data;
    }
}

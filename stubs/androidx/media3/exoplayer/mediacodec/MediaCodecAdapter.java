/* Stand-in for Media3 MediaCodecAdapter (called members only): access to one MediaCodec instance. */
package androidx.media3.exoplayer.mediacodec;

public interface MediaCodecAdapter {
    /** Makes adapters for a codec renderer. */
    interface Factory {
    }
}

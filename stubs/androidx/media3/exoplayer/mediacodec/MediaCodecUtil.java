/* Stand-in for Media3 MediaCodecUtil (called members only): decoder queries and their failure type. */
package androidx.media3.exoplayer.mediacodec;

public final class MediaCodecUtil {
    private MediaCodecUtil() {
    }

    /** Thrown when the decoder list for a MIME type cannot be read. */
    public static class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }
}

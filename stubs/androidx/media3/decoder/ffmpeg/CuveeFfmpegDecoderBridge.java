/*
 * Stand-in for the FFmpeg decoder extension's bridge (native library "ffmpegJNI"). The library is
 * absent here: loading it fails with UnsatisfiedLinkError, so supportsFormat answers false and the
 * caller's own no-decoder path runs.
 */
package androidx.media3.decoder.ffmpeg;

public final class CuveeFfmpegDecoderBridge {
    private static Boolean available;

    private CuveeFfmpegDecoderBridge() {}

    public static synchronized boolean isAvailable() {
        if (available == null) {
            try {
                System.loadLibrary("ffmpegJNI");
                available = true;
            } catch (UnsatisfiedLinkError e) {
                available = false;
            }
        }
        return available;
    }

    public static boolean supportsFormat(String mimeType) {
        return isAvailable() && ffmpegHasDecoder(mimeType);
    }

    private static native boolean ffmpegHasDecoder(String mimeType);
}

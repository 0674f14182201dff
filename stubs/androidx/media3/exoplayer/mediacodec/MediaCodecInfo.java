/* Stand-in for Media3 MediaCodecInfo (called members only): one decoder's name, capabilities and kind flags. */
package androidx.media3.exoplayer.mediacodec;

/**
 * Holds five fields; Media3's class also carries adaptive, tunneling and secure flags.
 */
public final class MediaCodecInfo {
    public final String name;
    public final String mimeType;
    public final android.media.MediaCodecInfo.CodecCapabilities capabilities;
    public final boolean hardwareAccelerated;
    public final boolean softwareOnly;

    public MediaCodecInfo(String name, String mimeType, android.media.MediaCodecInfo.CodecCapabilities capabilities,
            boolean hardwareAccelerated, boolean softwareOnly) {
        this.name = name;
        this.mimeType = mimeType;
        this.capabilities = capabilities;
        this.hardwareAccelerated = hardwareAccelerated;
        this.softwareOnly = softwareOnly;
    }
}

/* Stand-in for Media3 Format (called members only). */
package androidx.media3.common;

public final class Format {
    public final String label;
    public final String language;
    public final int bitrate;
    public final String codecs;
    public final String sampleMimeType;
    public final int channelCount;
    public int cueReplacementBehavior;
    public int cryptoType = C.CRYPTO_TYPE_NONE;

    public Format(String label, String language, int bitrate, String codecs, String sampleMimeType, int channelCount) {
        this.label = label;
        this.language = language;
        this.bitrate = bitrate;
        this.codecs = codecs;
        this.sampleMimeType = sampleMimeType;
        this.channelCount = channelCount;
    }
}

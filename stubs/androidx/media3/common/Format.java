/* Stand-in for Media3 Format (called members only). */
package androidx.media3.common;

public final class Format {
    /** Cues of overlapping times are shown together. */
    public static final int CUE_REPLACEMENT_BEHAVIOR_MERGE = 1;
    /** Each set of cues replaces the one shown before it. */
    public static final int CUE_REPLACEMENT_BEHAVIOR_REPLACE = 2;

    public final String label;
    public final String language;
    public final int bitrate;
    public final String codecs;
    public final String sampleMimeType;
    public final int channelCount;
    public int cueReplacementBehavior;
    public int cryptoType = C.CRYPTO_TYPE_NONE;
    /** Track id; null until set. */
    public String id;
    /** Audio fields; -1 (no value) until a caller sets them. */
    public int sampleRate = -1;
    public int pcmEncoding = -1;
    /** Video colour signalling; null when the stream gives none. */
    public ColorInfo colorInfo;
    /** Application data carried with the format. */
    public Object customData;
    public java.util.List<byte[]> initializationData = new java.util.ArrayList<>();

    public Format(String label, String language, int bitrate, String codecs, String sampleMimeType, int channelCount) {
        this.label = label;
        this.language = language;
        this.bitrate = bitrate;
        this.codecs = codecs;
        this.sampleMimeType = sampleMimeType;
        this.channelCount = channelCount;
    }
}

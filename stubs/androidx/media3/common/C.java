/* Stand-in for Media3 C constants (called members only). */
package androidx.media3.common;

/**
 * Holds only a subset of Media3's C constants, with the same values; any other constant of the
 * real class is absent here.
 */
public final class C {
    public static final long TIME_UNSET = -9223372036854775807L;
    public static final int DATA_TYPE_MEDIA = 1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final int INDEX_UNSET = -1;
    public static final int LENGTH_UNSET = -1;
    public static final int RESULT_END_OF_INPUT = -1;
    public static final int RESULT_NOTHING_READ = -3;
    public static final int RESULT_BUFFER_READ = -4;
    public static final int RESULT_FORMAT_READ = -5;
    public static final int CRYPTO_TYPE_NONE = 0;
    public static final int BUFFER_FLAG_END_OF_STREAM = 4;
    public static final int FORMAT_HANDLED = 4;
    public static final int FORMAT_UNSUPPORTED_DRM = 2;
    public static final int FORMAT_UNSUPPORTED_SUBTYPE = 1;
    public static final int FORMAT_UNSUPPORTED_TYPE = 0;
    public static final int ENCODING_PCM_8BIT = 3;
    public static final int ENCODING_PCM_16BIT = 2;
    public static final int ENCODING_PCM_16BIT_BIG_ENDIAN = 0x10000000;
    public static final int ENCODING_PCM_24BIT = 21;
    public static final int ENCODING_PCM_24BIT_BIG_ENDIAN = 0x50000000;
    public static final int ENCODING_PCM_32BIT = 22;
    public static final int ENCODING_PCM_32BIT_BIG_ENDIAN = 0x60000000;
    public static final int ENCODING_PCM_FLOAT = 4;
    private C() {}
}

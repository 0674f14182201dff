/*
 * Tables of the MPEG audio frame header (ISO/IEC 11172-3 and 13818-3) that Mp3FrameHeader reads by
 * the header's index fields: the layer, the sample rate and the bitrate per version and layer.
 */
package mpeg;

public final class FrameTables {
    /** By layer: index 0 is Layer I, 1 Layer II, 2 Layer III (header layer bits 3, 2, 1). */
    public static final String[] mimeTypesByLayer = {"audio/mpeg-L1", "audio/mpeg-L2", "audio/mpeg"};

    /** MPEG-1 sample rates by sample-rate index; MPEG-2 halves and MPEG-2.5 quarters them. */
    public static final int[] sampleRates = {44100, 48000, 32000};

    /** Bits per second by bitrate index 1 to 14 (entry index - 1). */
    public static final int[] bitratesV1L1 = {32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000,
            320000, 352000, 384000, 416000, 448000};
    public static final int[] bitratesV2L1 = {32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000,
            160000, 176000, 192000, 224000, 256000};
    public static final int[] bitratesV1L2 = {32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000,
            192000, 224000, 256000, 320000, 384000};
    public static final int[] bitratesV1L3 = {32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000,
            160000, 192000, 224000, 256000, 320000};
    /** MPEG-2 and 2.5, Layers II and III. */
    public static final int[] bitratesV2L2L3 = {8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000,
            96000, 112000, 128000, 144000, 160000};

    private FrameTables() {
    }
}

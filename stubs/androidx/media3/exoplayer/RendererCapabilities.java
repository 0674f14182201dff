/* Stand-in for Media3 RendererCapabilities (called members only). */
package androidx.media3.exoplayer;

import androidx.media3.common.Format;

public interface RendererCapabilities {
    int ADAPTIVE_NOT_SUPPORTED = 0;
    int TUNNELING_NOT_SUPPORTED = 0;

    int supportsFormat(Format format);

    /** Packs the support levels into one capabilities int: format in bits 0-2, adaptive 3-4, tunneling 5, decoder 7-8. */
    static int create(int formatSupport, int adaptiveSupport, int tunnelingSupport, int decoderSupport) {
        return formatSupport | adaptiveSupport << 3 | tunnelingSupport << 5 | decoderSupport << 7;
    }

    static int getFormatSupport(int supportFlags) {
        return supportFlags & 0b111;
    }
}

/* Stand-in for Media3 ColorInfo (called members only): colour signalling of a video stream. */
package androidx.media3.common;

public final class ColorInfo {
    /** Colour space, range and transfer codes; -1 (no value) when not signalled. */
    public final int colorSpace;
    public final int colorRange;
    public final int colorTransfer;
    /** HDR static metadata block, or null. */
    public final byte[] hdrStaticInfo;

    public ColorInfo(int colorSpace, int colorRange, int colorTransfer, byte[] hdrStaticInfo) {
        this.colorSpace = colorSpace;
        this.colorRange = colorRange;
        this.colorTransfer = colorTransfer;
        this.hdrStaticInfo = hdrStaticInfo;
    }
}

/*
 * Immutable per-frame HDR values. equals, hashCode and toString use all three fields.
 */
package io.telrivo.player;

/** Per-frame HDR parameters. */
public final class HdrFrameParams {
    public final int colorTransfer;
    public final int colorRange;
    public final float srcPeakPq;

    /** Colour transfer, range, and source PQ peak for this frame. */
    public HdrFrameParams(float srcPeakPq, int colorTransfer, int colorRange) {
        this.colorTransfer = colorTransfer;
        this.colorRange = colorRange;
        this.srcPeakPq = srcPeakPq;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HdrFrameParams)) {
            return false;
        }
        final HdrFrameParams that = (HdrFrameParams) other;
        if (this.colorTransfer != that.colorTransfer) {
            return false;
        }
        if (this.colorRange != that.colorRange) {
            return false;
        }
        // Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f, which
        // matches Float.hashCode.
        return Float.compare(this.srcPeakPq, that.srcPeakPq) == 0;
    }

    @Override
    public int hashCode() {
        // Uses the same field order as equals, with multiplier 31.
        int result = Integer.hashCode(this.colorTransfer);
        result = (31 * result) + Integer.hashCode(this.colorRange);
        return (31 * result) + Float.hashCode(this.srcPeakPq);
    }

    @Override
    public String toString() {
        return "HdrFrameParams(colorTransfer=" + this.colorTransfer +
                ", colorRange=" + this.colorRange + ", srcPeakPq=" + this.srcPeakPq + ")";
    }
}

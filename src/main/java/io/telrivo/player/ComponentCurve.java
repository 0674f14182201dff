/*
 * One reshaping curve of a Dolby Vision RPU, for one component (channel) of an RpuFrame: the
 * breakpoints split the code range into segments, and each segment is either an MMR segment (kind
 * 1, with a constant mmrK and mmrTermCounts terms of 7 coefficients each, 21 floats reserved per
 * segment in mmrCoeffs) or a quadratic polynomial (3 coefficients per segment in polyCoeffs).
 */
package io.telrivo.player;

public final class ComponentCurve {
    /** n + 1 breakpoints for n segments; the first and last bound the result. */
    public final float[] breakpoints;
    /** Per segment: 1 for MMR, anything else for the polynomial. */
    public final int[] segmentKinds;
    public final float[] mmrK;
    public final int[] mmrTermCounts;
    public final float[] mmrCoeffs;
    public final float[] polyCoeffs;

    public ComponentCurve(float[] breakpoints, int[] segmentKinds, float[] mmrK, int[] mmrTermCounts,
                          float[] mmrCoeffs, float[] polyCoeffs) {
        this.breakpoints = breakpoints;
        this.segmentKinds = segmentKinds;
        this.mmrK = mmrK;
        this.mmrTermCounts = mmrTermCounts;
        this.mmrCoeffs = mmrCoeffs;
        this.polyCoeffs = polyCoeffs;
    }

    /**
     * Describes what the generated MMR shader depends on for this curve: the segment count and, per
     * segment, "m" with its term count for MMR or "p" for a polynomial. Curves with equal keys
     * produce the same shader source, so RpuFrame joins them into its program cache key.
     */
    public String shaderKey() {
        int segments = breakpoints.length - 1;
        StringBuilder key = new StringBuilder().append(segments).append(':');
        for (int seg = 0; seg < segments; seg++) {
            if (seg > 0) key.append(',');
            if (segmentKinds[seg] == 1) {
                key.append('m').append(mmrTermCounts[seg]);
            } else {
                key.append('p');
            }
        }
        return key.toString();
    }
}

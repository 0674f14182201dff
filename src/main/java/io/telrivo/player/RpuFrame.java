/*
 * Holds a list of component curves together with the RPU's nonlinear offsets, nonlinear and
 * linear matrices, plus its minimum and maximum PQ codes. At construction it also builds shaderKey
 * once from the curves, so later changes to the list do not update it.
 */
package io.telrivo.player;

import java.util.List;

public final class RpuFrame {
    public final List<ComponentCurve> curves;
    public final float[] nonlinearOffsets;
    public final float[] nonlinearMatrix;
    public final float[] linearMatrix;
    public final int minPq;
    public final int maxPq;
    public final String shaderKey;
    public RpuFrame(List curves, float[] nonlinearOffsets, float[] nonlinearMatrix, float[] linearMatrix, int minPq, int maxPq) {
        this.curves = curves;
        this.nonlinearOffsets = nonlinearOffsets;
        this.nonlinearMatrix = nonlinearMatrix;
        this.linearMatrix = linearMatrix;
        this.minPq = minPq;
        this.maxPq = maxPq;
        // Curve keys joined with "|" serve as a compact key for this set.
        this.shaderKey = kotlin.collections.CollectionsKt.joinToString(this.curves, "|", "", "", -1, "...", ComponentCurve::shaderKey);
    }
}

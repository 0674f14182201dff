/*
 * Holds a list of labels together with per-label arrays of values, minima and maxima, plus a width
 * and height. At construction it also builds labelKey once from the labels, so later changes to
 * the list do not update it.
 */
package io.telrivo.player;

import java.util.List;

public final class LabelSet {
    public final List<ComponentCurve> labels;
    public final float[] values;
    public final float[] minima;
    public final float[] maxima;
    public final int width;
    public final int height;
    public final String labelKey;
    public LabelSet(List labels, float[] values, float[] minima, float[] maxima, int width, int height) {
        this.labels = labels;
        this.values = values;
        this.minima = minima;
        this.maxima = maxima;
        this.width = width;
        this.height = height;
        // Labels joined with "|" serve as a compact key for this set.
        this.labelKey = kotlin.collections.CollectionsKt.joinToString(this.labels, "|", "", "", -1, "...", ComponentCurve::shaderKey);
    }
}

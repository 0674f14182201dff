/*
 * An immutable record of subtitle render statistics: frame counts by outcome, render time figures,
 * canvas size and a device flag. Equality, hashing and the string form all cover the same nine
 * fields, so equal snapshots always hash alike.
 */
package app.subtitle.ass;

public final class PerfSnapshot {
    /**
     * Counts split by render outcome: rendered, unchanged and empty.
     */
    public final long renderedFrames;
    public final long unchangedFrames;
    public final long emptyFrames;
    public final double avgRenderMs;
    public final double p95RenderMs;
    public final double maxRenderMs;
    /**
     * Canvas size the statistics were gathered at.
     */
    public final int canvasWidth;
    public final int canvasHeight;
    public final boolean isTvBox;

    public PerfSnapshot(long renderedFrames, long unchangedFrames, long emptyFrames,
                        double avgRenderMs, double p95RenderMs, double maxRenderMs,
                        int canvasWidth, int canvasHeight, boolean isTvBox) {
        this.renderedFrames = renderedFrames;
        this.unchangedFrames = unchangedFrames;
        this.emptyFrames = emptyFrames;
        this.avgRenderMs = avgRenderMs;
        this.p95RenderMs = p95RenderMs;
        this.maxRenderMs = maxRenderMs;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.isTvBox = isTvBox;
    }

    @Override
    public boolean equals(Object o) {
        // An identity match returns early, and null or another type fails the instanceof test.
        if (this == o) return true;
        if (!(o instanceof PerfSnapshot)) return false;
        PerfSnapshot that = (PerfSnapshot) o;
        return renderedFrames == that.renderedFrames
            && unchangedFrames == that.unchangedFrames
            && emptyFrames == that.emptyFrames
            && Double.compare(avgRenderMs, that.avgRenderMs) == 0
            && Double.compare(p95RenderMs, that.p95RenderMs) == 0
            && Double.compare(maxRenderMs, that.maxRenderMs) == 0
            && canvasWidth == that.canvasWidth
            && canvasHeight == that.canvasHeight
            && isTvBox == that.isTvBox;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with the multiplier 31, so field order affects the hash. Two
        // snapshots that differ only by swapping rendered and unchanged counts usually hash
        // differently.
        int result = Long.hashCode(renderedFrames);
        result = 31 * result + Long.hashCode(unchangedFrames);
        result = 31 * result + Long.hashCode(emptyFrames);
        result = 31 * result + Double.hashCode(avgRenderMs);
        result = 31 * result + Double.hashCode(p95RenderMs);
        result = 31 * result + Double.hashCode(maxRenderMs);
        result = 31 * result + Integer.hashCode(canvasWidth);
        result = 31 * result + Integer.hashCode(canvasHeight);
        result = 31 * result + Boolean.hashCode(isTvBox);
        return result;
    }

    @Override
    public String toString() {
        // Fields appear in declaration order, for example PerfSnapshot(renderedFrames=3,
        // unchangedFrames=1, emptyFrames=0, ...).
        return "PerfSnapshot(renderedFrames=" + renderedFrames
            + ", unchangedFrames=" + unchangedFrames
            + ", emptyFrames=" + emptyFrames
            + ", avgRenderMs=" + avgRenderMs
            + ", p95RenderMs=" + p95RenderMs
            + ", maxRenderMs=" + maxRenderMs
            + ", canvasWidth=" + canvasWidth
            + ", canvasHeight=" + canvasHeight
            + ", isTvBox=" + isTvBox
            + ")";
    }
}

/*
 * Immutable value holding frame timing statistics for one video output mode. equals, hashCode and
 * toString cover all eight fields in declaration order. Two snapshots are equal only when every
 * field matches, so snapshots can be compared or used as map keys.
 */
package io.telrivo.player;

/**
 * Frame timing statistics for one video output mode.
 *
 * @property mode the video output mode
 * @property frames number of frames sampled
 * @property avgFrameMs mean frame interval in milliseconds
 * @property p95FrameMs 95th-percentile frame interval
 * @property maxFrameMs longest frame interval
 * @property avgSubmitMs mean submit time in milliseconds
 * @property dropped dropped frames
 * @property useYuvTarget whether a YUV target is used
 */
public final class FrameTimingSnapshot {
    public final VideoOutputMode mode;
    public final long frames;
    public final double avgFrameMs;
    public final double p95FrameMs;
    public final double maxFrameMs;
    public final double avgSubmitMs;
    public final long dropped;
    public final boolean useYuvTarget;

    /** Creates a snapshot for [mode] with the listed timing metrics. */
    public FrameTimingSnapshot(VideoOutputMode mode, long frames, double avgFrameMs, double p95FrameMs, double maxFrameMs, double avgSubmitMs, long dropped, boolean useYuvTarget) {
        this.mode = mode;
        this.frames = frames;
        this.avgFrameMs = avgFrameMs;
        this.p95FrameMs = p95FrameMs;
        this.maxFrameMs = maxFrameMs;
        this.avgSubmitMs = avgSubmitMs;
        this.dropped = dropped;
        this.useYuvTarget = useYuvTarget;
    }

    @Override
	public String toString() {
        // Lists all fields in declaration order, in a data-class style string.
        return "FrameTimingSnapshot(mode=" + this.mode + ", frames=" + this.frames + ", avgFrameMs=" + this.avgFrameMs + ", p95FrameMs=" + this.p95FrameMs + ", maxFrameMs=" + this.maxFrameMs + ", avgSubmitMs=" + this.avgSubmitMs + ", dropped=" + this.dropped + ", useYuvTarget=" + this.useYuvTarget + ")";
    }

    @Override
	public boolean equals(Object other) {
        // The same instance returns true before any field is read.
        if (this == other) {
            return true;
        }
        // instanceof also rejects null.
        if (!(other instanceof FrameTimingSnapshot)) {
            return false;
        }
        FrameTimingSnapshot that = (FrameTimingSnapshot) other;
        // mode is compared with !=, that is, by reference.
        if (this.mode != that.mode) {
            return false;
        }
        if (this.frames != that.frames) {
            return false;
        }
        // Double.compare, unlike ==, makes NaN equal to NaN and 0.0 differ from -0.0. This matches
        // Double.hashCode, so equal snapshots hash alike.
        if (Double.compare(this.avgFrameMs, that.avgFrameMs) != 0) {
            return false;
        }
        if (Double.compare(this.p95FrameMs, that.p95FrameMs) != 0) {
            return false;
        }
        if (Double.compare(this.maxFrameMs, that.maxFrameMs) != 0) {
            return false;
        }
        if (Double.compare(this.avgSubmitMs, that.avgSubmitMs) != 0) {
            return false;
        }
        return this.dropped == that.dropped && this.useYuvTarget == that.useYuvTarget;
    }

    @Override
	public int hashCode() {
        // Folds the fields in the same order as equals, with multiplier 31. mode contributes its
        // own hashCode.
        int result = this.mode.hashCode();
        result = (31 * result) + Long.hashCode(this.frames);
        result = (31 * result) + Double.hashCode(this.avgFrameMs);
        result = (31 * result) + Double.hashCode(this.p95FrameMs);
        result = (31 * result) + Double.hashCode(this.maxFrameMs);
        result = (31 * result) + Double.hashCode(this.avgSubmitMs);
        result = (31 * result) + Long.hashCode(this.dropped);
        return (31 * result) + Boolean.hashCode(this.useYuvTarget);
    }
}

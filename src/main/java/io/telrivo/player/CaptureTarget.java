/*
 * Immutable pair of capture generation and session id. Two targets are equal only when both values
 * match.
 */
package io.telrivo.player;

/** Capture generation and session id a queued capture belongs to. */
public final class CaptureTarget {
    public final long generation;
    public final long sessionId;

    public CaptureTarget(final long generation, final long sessionId) {
        this.generation = generation;
        this.sessionId = sessionId;
    }

    @Override
    public String toString() {
        return "CaptureTarget(generation=" + this.generation + ", sessionId=" + this.sessionId + ")";
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CaptureTarget)) {
            return false;
        }
        final CaptureTarget that = (CaptureTarget) other;
        if (this.generation != that.generation) {
            return false;
        }
        return this.sessionId == that.sessionId;
    }

    @Override
    public int hashCode() {
        // Long.hashCode is (int)(v ^ (v >>> 32)), so generation 1 and session 2 hash to 31 * 1 + 2
        // = 33.
        int result = Long.hashCode(this.generation);
        return 31 * result + Long.hashCode(this.sessionId);
    }
}

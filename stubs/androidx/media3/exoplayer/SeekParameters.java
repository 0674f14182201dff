/* Stand-in for Media3 SeekParameters (called members only). */
package androidx.media3.exoplayer;

public final class SeekParameters {
    /** Seeks may snap to the nearest sync point on either side of the requested position. */
    public static final SeekParameters CLOSEST_SYNC = new SeekParameters(Long.MAX_VALUE, Long.MAX_VALUE);

    public final long toleranceBeforeUs;
    public final long toleranceAfterUs;

    public SeekParameters(long toleranceBeforeUs, long toleranceAfterUs) {
        this.toleranceBeforeUs = toleranceBeforeUs;
        this.toleranceAfterUs = toleranceAfterUs;
    }
}

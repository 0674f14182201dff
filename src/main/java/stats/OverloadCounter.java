/*
 * Counters for the GPU overload decision: frames seen since warm-up began and the current run of
 * slow frames. The renderer updates and resets both in place.
 */
package stats;

public final class OverloadCounter {
    public int warmupFrames;
    public int overloadStreak;

    public OverloadCounter(int unused) {
    }
}

/*
 * Immutable cue spanning startUs to endUs with its text, ordered by start time.
 */
package io.telrivo.player;

public final class TimedCue implements Comparable {
    public final long startUs;
    public final long endUs;
    public final String text;

    public TimedCue(long startUs, long endUs, String text) {
        java.util.Objects.requireNonNull(text, "text");
        this.startUs = startUs;
        this.endUs = endUs;
        this.text = text;
    }

    @Override
    public final int compareTo(Object obj) {
        java.util.Objects.requireNonNull((TimedCue) obj, "other");
        long otherStartUs = ((TimedCue) obj).startUs;
        // Orders by startUs first and breaks ties with text, so cues at 1,000 µs reading "a" and
        // "b" sort a before b; endUs plays no part.
        int result = this.startUs < otherStartUs ? -1 : (this.startUs == otherStartUs ? 0 : 1);
        if (result != 0) {
            return result;
        }
        return this.text.compareTo(((TimedCue) obj).text);
    }

}

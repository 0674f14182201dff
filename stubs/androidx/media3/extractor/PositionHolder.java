/* Stand-in for Media3 PositionHolder (called members only). */
package androidx.media3.extractor;

/** Holds the byte position an extractor asks to continue reading from. */
public final class PositionHolder {
    public long position;
}

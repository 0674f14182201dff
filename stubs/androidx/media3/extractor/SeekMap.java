/* Stand-in for Media3 SeekMap (called members only). */
package androidx.media3.extractor;

public interface SeekMap {
    boolean isSeekable();
}

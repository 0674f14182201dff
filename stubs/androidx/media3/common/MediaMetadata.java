/* Stand-in for Media3 MediaMetadata (called members only). */
package androidx.media3.common;

public final class MediaMetadata {
    public static final MediaMetadata EMPTY = new MediaMetadata();
}

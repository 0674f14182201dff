/* Stand-in for Media3 AdPlaybackState (called members only). */
package androidx.media3.common;

public final class AdPlaybackState {
    public static final AdPlaybackState NONE = new AdPlaybackState();
}

/* Stand-in for Media3 LoadControl (called members only). */
package androidx.media3.exoplayer;

/** Decides how much media the player buffers. */
public interface LoadControl {
}

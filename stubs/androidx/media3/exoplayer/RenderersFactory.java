/* Stand-in for Media3 RenderersFactory (called members only). */
package androidx.media3.exoplayer;

/** Builds the renderers a player uses. */
public interface RenderersFactory {
}

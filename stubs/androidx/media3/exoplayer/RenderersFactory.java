/* Stand-in for Media3 RenderersFactory (called members only). */
package androidx.media3.exoplayer;

/** Builds the renderers a player uses. */
public interface RenderersFactory {
    /** The renderers for one player; audio renderers report to the listener on the handler's thread. */
    Renderer[] createRenderers(android.os.Handler eventHandler,
            androidx.media3.exoplayer.audio.AudioRendererEventListener audioRendererEventListener);
}

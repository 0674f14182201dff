/* Stand-in for Media3 AudioRendererEventListener (called members only): audio renderer events, each a no-op unless overridden. */
package androidx.media3.exoplayer.audio;

public interface AudioRendererEventListener {
    default void onAudioPositionAdvancing(long playoutStartSystemTimeMs) {}
}

/* Stand-in for Media3 audio.AudioProcessor (called members only). */
package androidx.media3.common.audio;

public interface AudioProcessor {
}

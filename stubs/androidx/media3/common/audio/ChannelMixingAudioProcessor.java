/* Stand-in for Media3 audio.ChannelMixingAudioProcessor (called members only). */
package androidx.media3.common.audio;

import android.util.SparseArray;

/**
 * No audio is mixed here; Media3's processor applies the stored matrix to PCM input.
 */
public final class ChannelMixingAudioProcessor implements AudioProcessor {
    private final SparseArray<ChannelMixingMatrix> matrixByInputChannelCount = new SparseArray<>();

    public void putChannelMixingMatrix(ChannelMixingMatrix matrix) {
        matrixByInputChannelCount.put(matrix.getInputChannelCount(), matrix);
    }
}

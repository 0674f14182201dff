/* Stand-in for Media3 audio.ChannelMixingMatrix (called members only). */
package androidx.media3.common.audio;

public final class ChannelMixingMatrix {
    private final int inputChannelCount;
    private final int outputChannelCount;
    private final float[] coefficients;

    public ChannelMixingMatrix(int inputChannelCount, int outputChannelCount, float[] coefficients) {
        this.inputChannelCount = inputChannelCount;
        this.outputChannelCount = outputChannelCount;
        this.coefficients = coefficients;
    }

    /**
     * Gives a partial identity for any counts; Media3 instead splits mono to stereo, averages
     * stereo to mono and rejects other unequal counts.
     */
    public static ChannelMixingMatrix create(int inputChannelCount, int outputChannelCount) {
        float[] coefficients = new float[inputChannelCount * outputChannelCount];
        for (int i = 0; i < Math.min(inputChannelCount, outputChannelCount); i++) {
            coefficients[i * outputChannelCount + i] = 1f;
        }
        return new ChannelMixingMatrix(inputChannelCount, outputChannelCount, coefficients);
    }

    public int getInputChannelCount() {
        return inputChannelCount;
    }

    public int getOutputChannelCount() {
        return outputChannelCount;
    }
}

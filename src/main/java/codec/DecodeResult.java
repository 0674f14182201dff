/*
 * One block of mono float PCM from AudioResampler: the samples and the time of the first one in
 * milliseconds, with the int kind the resampler stamps on every block it makes.
 */
package codec;

public final class DecodeResult {
    public final float[] samples;
    public final long ptsMs;
    public final int kind;

    public DecodeResult(float[] samples, long ptsMs, int kind) {
        this.samples = samples;
        this.ptsMs = ptsMs;
        this.kind = kind;
    }
}

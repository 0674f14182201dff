/*
 * Passes raw PCM bytes straight through as PcmBuffers. configure must succeed first, because
 * decode drops data while the sample rate or channel count is still zero. There is no buffered
 * state, so flush and release do nothing.
 */
package io.telrivo.player;

public final class PcmDecoder implements SampleDecoder {

    public int sampleRate;
    public int channelCount;
    public int pcmEncoding;

    @Override
    public final void decode(byte[] data, long timeUs, int flags, DecodeCallback decodeCallback) {
        u5.Intrinsics.e(data, "data");
        if (data.length != 0) {
            int sampleRate = this.sampleRate;
            if (sampleRate <= 0 || this.channelCount <= 0) {
                return;
            }
            decodeCallback.process(new PcmBuffer(data, data.length, sampleRate, this.channelCount, this.pcmEncoding, timeUs));
        }
    }

    @Override
    public final boolean configure(m0.Format format) {
        u5.Intrinsics.e(format, "format");
        int encoding = format.J;
        int channels = format.H;
        int rate = format.I;
        if (!u5.Intrinsics.a(format.p, "audio/raw") || rate <= 0 || channels <= 0) {
            return false;
        }
        float[] colorMatrix = HdrColorUtils.colorMatrix;
        if (AudioFormats.pcmEncodingBytes(encoding) <= 0) {
            return false;
        }
        this.sampleRate = rate;
        this.channelCount = channels;
        this.pcmEncoding = encoding;
        return true;
    }

    @Override
    public final void flush() {}

    @Override
    public final void release() {}
}

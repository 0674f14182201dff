/*
 * Passes raw PCM bytes straight through as PcmBuffers. configure must succeed first, because
 * decode drops data while the sample rate or channel count is still zero. There is no buffered
 * state, so flush and release do nothing.
 */
package io.telrivo.player;

public final class PcmDecoder implements FrameSink {

    public int sampleRate;
    public int channelCount;
    public int pcmEncoding;

    @Override
    public final void queueBuffer(byte[] data, long timeUs, int flags, kotlin.jvm.functions.Function1 decodeCallback) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, "data");
        if (data.length != 0) {
            int sampleRate = this.sampleRate;
            if (sampleRate <= 0 || this.channelCount <= 0) {
                return;
            }
            decodeCallback.invoke(new PcmChunk(data, data.length, sampleRate, this.channelCount, this.pcmEncoding, timeUs));
        }
    }

    @Override
    public final boolean supportsFormat(androidx.media3.common.Format format) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(format, "format");
        int encoding = format.pcmEncoding;
        int channels = format.channelCount;
        int rate = format.sampleRate;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(format.sampleMimeType, "audio/raw") || rate <= 0 || channels <= 0) {
            return false;
        }
        if (DecoderState.pcmEncodingBytes(encoding) <= 0) {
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

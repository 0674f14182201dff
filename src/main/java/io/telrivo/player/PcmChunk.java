/*
 * One block of decoded interleaved PCM handed from a FrameSink to its callback: the bytes (only the
 * first size are valid), sample rate, channel count, PCM encoding and presentation time.
 */
package io.telrivo.player;

public final class PcmChunk {
    public final byte[] data;
    public final int size;
    public final int sampleRate;
    public final int channels;
    public final int encoding;
    public final long timeUs;

    public PcmChunk(byte[] data, int size, int sampleRate, int channels, int encoding, long timeUs) {
        this.data = data;
        this.size = size;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.encoding = encoding;
        this.timeUs = timeUs;
    }
}

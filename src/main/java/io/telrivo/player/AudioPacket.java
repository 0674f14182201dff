/*
 * One block of PCM bytes tapped by AudioTimestampProcessor: the bypass epoch (timeUs) and session
 * (durationUs) it was captured for, its sample rate, channel count and PCM encoding (bits), the
 * presentation time of its first frame (offsetUs) and the copied bytes.
 */
package io.telrivo.player;

public final class AudioPacket {
    public final long timeUs;
    public final long durationUs;
    public final int sampleRate;
    public final int channels;
    public final int bits;
    public final long offsetUs;
    public final byte[] data;

    public AudioPacket(long timeUs, long durationUs, int sampleRate, int channels, int bits, long offsetUs, byte[] data) {
        this.timeUs = timeUs;
        this.durationUs = durationUs;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bits = bits;
        this.offsetUs = offsetUs;
        this.data = data;
    }
}

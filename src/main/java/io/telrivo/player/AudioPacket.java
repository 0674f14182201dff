/*
 * One block of PCM bytes tapped by AudioTimestampProcessor: the bypass epoch and session it was
 * captured for, its sample rate, channel count and PCM encoding, the presentation time of its first
 * frame (ptsUs) and the copied bytes.
 */
package io.telrivo.player;

public final class AudioPacket {
    public final long epoch;
    public final long sessionId;
    public final int sampleRate;
    public final int channels;
    public final int encoding;
    public final long ptsUs;
    public final byte[] data;

    public AudioPacket(long epoch, long sessionId, int sampleRate, int channels, int encoding, long ptsUs, byte[] data) {
        this.epoch = epoch;
        this.sessionId = sessionId;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.encoding = encoding;
        this.ptsUs = ptsUs;
        this.data = data;
    }
}

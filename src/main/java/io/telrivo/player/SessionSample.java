/*
 * One sample an extractor produced for ExtractorSession, waiting in its pendingSamples queue:
 * the track's ordinal, then the arguments PacketSink.c takes in order: the track's format, the
 * sample time, the sample flags and the sample bytes.
 */
package io.telrivo.player;

import androidx.media3.common.Format;

public final class SessionSample {
    public final int trackIndex;
    public final Format algorithmId;
    public final Long sortKey;
    public final Integer carrierCipherId;
    public final byte[] packet;

    public SessionSample(int trackIndex, Format format, long timeUs, int flags, byte[] packet) {
        this.trackIndex = trackIndex;
        this.algorithmId = format;
        this.sortKey = timeUs;
        this.carrierCipherId = flags;
        this.packet = packet;
    }
}

/*
 * One sample an extractor produced for ExtractorSession, waiting in its pendingSamples queue:
 * the track's ordinal, then the arguments PacketSink.onSample takes in order: the track's format, the
 * sample time, the sample flags and the sample bytes.
 */
package io.telrivo.player;

import androidx.media3.common.Format;

public final class SessionSample {
    public final int trackIndex;
    public final Format format;
    public final Long timeUs;
    public final Integer flags;
    public final byte[] packet;

    public SessionSample(int trackIndex, Format format, long timeUs, int flags, byte[] packet) {
        this.trackIndex = trackIndex;
        this.format = format;
        this.timeUs = timeUs;
        this.flags = flags;
        this.packet = packet;
    }
}

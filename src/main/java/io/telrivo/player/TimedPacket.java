/*
 * An immutable ChunkEvent that holds one EncodedChunk with its timeUs value and a CacheMode, all
 * set at construction.
 */
package io.telrivo.player;

public final class TimedPacket extends ChunkEvent {
    public final EncodedChunk packet;
    public final long timeUs;
    public final CacheMode format;

    public TimedPacket(EncodedChunk packet, long timeUs, CacheMode format) {
        super();

        this.packet = packet;
        this.timeUs = timeUs;
        this.format = format;
    }

}

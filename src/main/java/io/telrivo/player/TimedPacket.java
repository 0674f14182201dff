/*
 * An immutable ChunkEvent that holds one EncodedChunk with its session id and a CacheMode, all
 * set at construction.
 */
package io.telrivo.player;

public final class TimedPacket extends ChunkEvent {
    public final EncodedChunk packet;
    public final long sessionId;
    public final CacheMode mode;

    public TimedPacket(EncodedChunk packet, long sessionId, CacheMode mode) {
        super();

        this.packet = packet;
        this.sessionId = sessionId;
        this.mode = mode;
    }

}

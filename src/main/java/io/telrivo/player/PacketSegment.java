/*
 * A ChunkEvent carrying an epoch, a session id and a packet list, all fixed once at construction.
 */
package io.telrivo.player;

import java.util.List;

public final class PacketSegment extends ChunkEvent {
    public final long epoch;
    public final long sessionId;
    public final List<EncodedChunk> packets;

    public PacketSegment(long epoch, long sessionId, List packets) {
        super();
        this.epoch = epoch;
        this.sessionId = sessionId;
        this.packets = packets;
    }
}

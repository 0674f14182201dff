/*
 * A ChunkEvent carrying two long time bounds and a packet list, all fixed once at construction.
 */
package io.telrivo.player;

import java.util.List;

public final class PacketSegment extends ChunkEvent {
    public final long startTimeUs;
    public final long endTimeUs;
    public final List<EncodedChunk> packets;

    public PacketSegment(long startTimeUs, long endTimeUs, List packets) {
        super();
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.packets = packets;
    }
}

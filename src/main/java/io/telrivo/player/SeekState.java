/*
 * The seek AudioChunkCache is serving: which track of which source, the generation that tags its
 * chunks, and the first chunk index that was not yet cached when the seek started.
 */
package io.telrivo.player;

public final class SeekState {
    public final String sourceUri;
    public final String trackId;
    public final int trackOrdinal;
    public final long generation;
    public final long minLiveSeq;

    public SeekState(String sourceUri, String trackId, int trackOrdinal, long generation, long minLiveSeq) {
        this.sourceUri = sourceUri;
        this.trackId = trackId;
        this.trackOrdinal = trackOrdinal;
        this.generation = generation;
        this.minLiveSeq = minLiveSeq;
    }
}

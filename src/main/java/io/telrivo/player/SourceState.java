/*
 * Cache of one audio track in AudioChunkCache: its chunks oldest first, their byte total, and the
 * index the next added chunk gets (starting at 1).
 */
package io.telrivo.player;

public final class SourceState {
    public final kotlin.collections.ArrayDeque<CachedChunk> chunks = new kotlin.collections.ArrayDeque<>();
    public long sourceBytes;
    public long nextIndex = 1L;
}

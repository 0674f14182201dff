/*
 * Empty base class of chunk events, extended by EmptyChunkEvent and ChunkResult.
 */
package io.telrivo.player;

public abstract class ChunkEvent {
}

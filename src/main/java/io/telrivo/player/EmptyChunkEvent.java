/*
 * Shared ChunkEvent instance for events that carry no AudioPacket.
 */
package io.telrivo.player;

/** Singleton event that carries no chunk. */
public final class EmptyChunkEvent extends ChunkEvent {
  public static final EmptyChunkEvent INSTANCE = new EmptyChunkEvent();
}

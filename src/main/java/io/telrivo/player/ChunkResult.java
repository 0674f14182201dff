/*
 * ChunkEvent subtype carrying one AudioPacket, unlike the shared empty event.
 */
package io.telrivo.player;

/** Event carrying one chunk. */
public final class ChunkResult extends ChunkEvent {
  public final AudioPacket chunk;

  public ChunkResult(AudioPacket chunk) {
    this.chunk = chunk;
  }
}

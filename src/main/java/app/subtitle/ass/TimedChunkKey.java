/*
 * Hash key for a timed block of bytes that compares payloads by content and computes its hash
 * once, in the constructor.
 */
package app.subtitle.ass;

import java.util.Arrays;

public final class TimedChunkKey {
   public final long startMs;
   public final long durationMs;
   public final byte[] data;
   public final int hash;

   public TimedChunkKey(long startMs, long durationMs, byte[] data) {
      this.startMs = startMs;
      this.durationMs = durationMs;
      this.data = data;
      int startHash = java.lang.Long.hashCode(startMs);
      int durationHash = java.lang.Long.hashCode(durationMs);
      // Because the hash is cached, the data array must not change after construction; otherwise
      // equal content would no longer hash alike and the key would be lost in a hashed set.
      this.hash = (startHash * 31 + durationHash) * 31 + Arrays.hashCode(data);
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof TimedChunkKey)) {
         return false;
      } else {
         TimedChunkKey that = (TimedChunkKey)other;
         return this.startMs == that.startMs && this.durationMs == that.durationMs && Arrays.equals(this.data, that.data);
      }
   }

   @Override
   public final int hashCode() {
      return this.hash;
   }
}

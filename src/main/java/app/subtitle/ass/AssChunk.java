/*
 * Holds one timed block of bytes: a start time and a duration in milliseconds, and the raw
 * payload.
 */
package app.subtitle.ass;

import java.util.Arrays;

public final class AssChunk {
   public final long startMs;
   public final long durationMs;
   public final byte[] data;

   public AssChunk(long startMs, long durationMs, byte[] data) {
      this.startMs = startMs;
      this.durationMs = durationMs;
      this.data = data;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof AssChunk)) {
         return false;
      } else {
         AssChunk that = (AssChunk)other;
         if (this.startMs != that.startMs) {
            return false;
         } else if (this.durationMs != that.durationMs) {
            return false;
         } else {
            return kotlin.jvm.internal.Intrinsics.areEqual(this.data, that.data);
         }
      }
   }

   @Override
   public final int hashCode() {
      int startHash = java.lang.Long.hashCode(this.startMs);
      int durationHash = java.lang.Long.hashCode(this.durationMs);
      // The payload is hashed by content with Arrays.hashCode, which gives 0 for a null array;
      // start 1000, duration 500 and null data give (1000 * 31 + 500) * 31 = 976500.
      return (startHash * 31 + durationHash) * 31 + Arrays.hashCode(this.data);
   }

   @Override
   public final String toString() {
      // Arrays.toString lists every byte, so the text grows with the payload size.
      String dataText = Arrays.toString(this.data);
      StringBuilder builder = new StringBuilder("AssChunk(startMs=").append(this.startMs).append(", durationMs=").append(this.durationMs).append(", data=").append(dataText).append(")");
      return builder.toString();
   }
}

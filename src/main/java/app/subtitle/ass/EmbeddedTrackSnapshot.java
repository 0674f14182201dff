/*
 * Copy of one embedded track as returned by SubtitleFontCache.getTrackSnapshot: the codec id and
 * private data, the chunks from the requested index onward, and nextChunkIndex, which is the
 * track's chunk count at copy time. A caller can pass nextChunkIndex back as the next fromIndex to
 * receive only the chunks added since then.
 */
package app.subtitle.ass;

import java.util.Arrays;
import java.util.List;

public final class EmbeddedTrackSnapshot {
   public final int trackNumber;
   public final String codecId;
   public final byte[] codecPrivate;
   /**
    * Stored as Object but set from the constructor's List argument; equals and hashCode use the
    * list's own equals and hashCode.
    */
   public final Object chunks;
   public final int nextChunkIndex;

   public EmbeddedTrackSnapshot(int trackNumber, String codecId, byte[] codecPrivate, List chunks, int nextChunkIndex) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(codecId, "codecId");
      this.trackNumber = trackNumber;
      this.codecId = codecId;
      this.codecPrivate = codecPrivate;
      this.chunks = chunks;
      this.nextChunkIndex = nextChunkIndex;
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (other instanceof EmbeddedTrackSnapshot) {
            EmbeddedTrackSnapshot that = (EmbeddedTrackSnapshot)other;
            if (this.trackNumber == that.trackNumber
               && kotlin.jvm.internal.Intrinsics.areEqual(this.codecId, that.codecId)
               && Arrays.equals(this.codecPrivate, that.codecPrivate)
               && this.chunks.equals(that.chunks)
               && this.nextChunkIndex == that.nextChunkIndex) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   @Override
   public final int hashCode() {
      int result = (Integer.hashCode(this.trackNumber) * 31 + this.codecId.hashCode()) * 31;
      // codecPrivate is hashed by content with Arrays.hashCode, which gives 0 for null.
      result = (Arrays.hashCode(this.codecPrivate) + result) * 31;
      result = (this.chunks.hashCode() + result) * 31;
      return Integer.hashCode(this.nextChunkIndex) + result;
   }

   @Override
   public final String toString() {
      String codecPrivateText = Arrays.toString(this.codecPrivate);
      return "EmbeddedTrackSnapshot(trackNumber="
         + this.trackNumber
         + ", codecId="
         + this.codecId
         + ", codecPrivate="
         + codecPrivateText
         + ", chunks="
         + this.chunks
         + ", nextChunkIndex="
         + this.nextChunkIndex
         + ")";
   }
}

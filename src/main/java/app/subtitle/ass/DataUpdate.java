/*
 * Describes loaded data by source URI, chunk kind, track number and start and end times in
 * milliseconds, with -1 as the default for track and times. SubtitleFontCache.loadWithRequest
 * holds one in a thread-local while the loader loads its sourceUri.
 */
package app.subtitle.ass;

public final class DataUpdate {
   public final String sourceUri;
   public final ChunkKind kind;
   public final int trackNumber;
   public final long startMs;
   public final long endMs;

   // Bit 4 of defaultsMask leaves trackNumber at its default of -1; startMs and endMs are always -1 here.
   public DataUpdate(String sourceUri, ChunkKind kind, int trackNumber, int defaultsMask) {
      // With defaultsMask 4 and trackNumber 7 the result has trackNumber -1; with defaultsMask 0
      // it keeps 7.
      this(sourceUri, kind, (defaultsMask & 4) != 0 ? -1 : trackNumber, -1L, -1L);
   }

   public DataUpdate(String sourceUri, ChunkKind kind, int trackNumber, long startMs, long endMs) {
      super();
      this.sourceUri = sourceUri;
      this.kind = kind;
      this.trackNumber = trackNumber;
      this.startMs = startMs;
      this.endMs = endMs;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof DataUpdate)) {
         return false;
      } else {
         DataUpdate that = (DataUpdate)other;
         if (!kotlin.jvm.internal.Intrinsics.areEqual(this.sourceUri, that.sourceUri)) {
            return false;
         } else if (this.kind != that.kind) {
            return false;
         } else if (this.trackNumber != that.trackNumber) {
            return false;
         } else if (this.startMs != that.startMs) {
            return false;
         } else {
            return this.endMs == that.endMs;
         }
      }
   }

   @Override
   public final int hashCode() {
      String uri = this.sourceUri;
      // sourceUri may be null and then adds 0; kind must be non-null, because its hashCode is
      // called directly.
      int result = (uri == null ? 0 : uri.hashCode()) * 31;
      result = (this.kind.hashCode() + result) * 31;
      result = (Integer.hashCode(this.trackNumber) + result) * 31;
      result = (java.lang.Long.hashCode(this.startMs) + result) * 31;
      return java.lang.Long.hashCode(this.endMs) + result;
   }

   @Override
   public final String toString() {
      return "DataUpdate(sourceUri=" + this.sourceUri + ", kind=" + this.kind + ", trackNumber=" + this.trackNumber + ", startMs=" + this.startMs + ", endMs=" + this.endMs + ")";
   }
}

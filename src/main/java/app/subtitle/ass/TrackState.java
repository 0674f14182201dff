/*
 * Mutable state of one track: a codec id and private data, both replaceable, and the chunk list
 * that getTrackSnapshot copies from by index.
 */
package app.subtitle.ass;

import java.util.ArrayList;
import java.util.HashSet;

public final class TrackState {
   public final int trackNumber;
   public String codecId;
   public byte[] codecPrivate;
   public final ArrayList chunks;
   public final HashSet seenKeys;

   public TrackState(int trackNumber, String codecId, byte[] codecPrivate) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(codecId, "codecId");
      this.trackNumber = trackNumber;
      this.codecId = codecId;
      this.codecPrivate = codecPrivate;
      this.chunks = new ArrayList();
      this.seenKeys = new HashSet();
   }
}

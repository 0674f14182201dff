/*
 * Identifies an embedded subtitle track by its track number alone.
 */
package app.subtitle.ass;

import app.track.TrackRef;

public final class EmbeddedKey extends TrackRef {
   public final int trackNumber;

   public EmbeddedKey(int trackNumber) {
      super();
      this.trackNumber = trackNumber;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof EmbeddedKey)) {
         return false;
      } else {
         return this.trackNumber == ((EmbeddedKey)other).trackNumber;
      }
   }

   @Override
   public final int hashCode() {
      // Equality and hash both use only trackNumber, so keys for the same track match in hashed
      // maps; Integer.hashCode returns the value itself, so track 3 hashes to 3.
      return Integer.hashCode(this.trackNumber);
   }

   @Override
   public final String toString() {
      return "Embedded(trackNumber=" + this.trackNumber + ")";
   }
}

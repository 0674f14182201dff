/*
 * Identifies a sidecar subtitle source by one string key.
 */
package app.subtitle.ass;

import app.track.TrackRef;

public final class SidecarKey extends TrackRef {
   public final String sidecarKey;

   public SidecarKey(String sidecarKey) {
      super();
      this.sidecarKey = sidecarKey;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SidecarKey)) {
         return false;
      } else {
         return kotlin.jvm.internal.Intrinsics.areEqual(this.sidecarKey, ((SidecarKey)other).sidecarKey);
      }
   }

   @Override
   public final int hashCode() {
      // sidecarKey must be non-null when hashed, because its own hashCode is called directly; this
      // is the only field in the hash.
      return this.sidecarKey.hashCode();
   }

   @Override
   public final String toString() {
      return "Sidecar(sidecarKey=" + this.sidecarKey + ")";
   }
}

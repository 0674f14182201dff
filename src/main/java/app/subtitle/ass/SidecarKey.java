/*
 * Identifies a sidecar subtitle source by one string key.
 */
package app.subtitle.ass;

public final class SidecarKey extends j3.a_2 {
   public final String sidecarKey;

   public SidecarKey(String sidecarKey) {
      super(0);
      this.sidecarKey = sidecarKey;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SidecarKey)) {
         return false;
      } else {
         return u5.i_2.a(this.sidecarKey, ((SidecarKey)other).sidecarKey);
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
      return unnamed.e_2.l("Sidecar(sidecarKey=", this.sidecarKey, ")");
   }
}

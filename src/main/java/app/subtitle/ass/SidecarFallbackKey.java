/*
 * Key made of a source index and an optional label and language; equals checks the index first,
 * then the label, then the language.
 */
package app.subtitle.ass;

import app.track.TrackRef;

public final class SidecarFallbackKey extends TrackRef {
   public final int subSourceIndex;
   public final String label;
   public final String language;

   public SidecarFallbackKey(int subSourceIndex, String label, String language) {
      super();
      this.subSourceIndex = subSourceIndex;
      this.label = label;
      this.language = language;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SidecarFallbackKey)) {
         return false;
      } else {
         SidecarFallbackKey that = (SidecarFallbackKey)other;
         // The int comparison runs first, so keys with different indexes return false before
         // either string is compared.
         if (this.subSourceIndex != that.subSourceIndex) {
            return false;
         } else if (!kotlin.jvm.internal.Intrinsics.areEqual(this.label, that.label)) {
            return false;
         } else {
            return kotlin.jvm.internal.Intrinsics.areEqual(this.language, that.language);
         }
      }
   }

   @Override
   public final int hashCode() {
      int indexHash = Integer.hashCode(this.subSourceIndex);
      String value = this.label;
      int languageHash = 0;
      int labelHash;
      if (value == null) {
         labelHash = 0;
      } else {
         labelHash = value.hashCode();
      }

      value = this.language;
      if (value != null) {
         languageHash = value.hashCode();
      }

      // A null label or language contributes 0; for index 2 with both null the hash is (2 * 31 +
      // 0) * 31 + 0 = 1922.
      return (indexHash * 31 + labelHash) * 31 + languageHash;
   }

   @Override
   public final String toString() {
      return "SidecarFallback(subSourceIndex=" + this.subSourceIndex + ", label=" + this.label + ", language=" + this.language + ")";
   }
}

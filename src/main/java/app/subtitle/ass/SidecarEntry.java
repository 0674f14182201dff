/*
 * One sidecar subtitle source: a required key, an optional label and language, a byte array and a
 * revision number. All five fields take part in equals and hashCode, so entries with the same key
 * but different bytes or a different revision are distinct.
 */
package app.subtitle.ass;

import java.util.Arrays;

public final class SidecarEntry {
   public final String key;
   public final String label;
   public final String language;
   public final byte[] utf8Data;
   /**
    * Compared with == in equals, so two entries that differ only in revision are never equal.
    */
   public final long revision;

   public SidecarEntry(String key, String label, String language, byte[] utf8Data, long revision) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");
      this.key = key;
      this.label = label;
      this.language = language;
      this.utf8Data = utf8Data;
      this.revision = revision;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SidecarEntry)) {
         return false;
      } else {
         SidecarEntry that = (SidecarEntry)other;
         if (!kotlin.jvm.internal.Intrinsics.areEqual(this.key, that.key)) {
            return false;
         } else if (!kotlin.jvm.internal.Intrinsics.areEqual(this.label, that.label)) {
            return false;
         } else if (!kotlin.jvm.internal.Intrinsics.areEqual(this.language, that.language)) {
            return false;
         } else if (!kotlin.jvm.internal.Intrinsics.areEqual(this.utf8Data, that.utf8Data)) {
            return false;
         } else {
            return this.revision == that.revision;
         }
      }
   }

   @Override
   public final int hashCode() {
      // key must be non-null, because its hashCode is called directly; a null label or language
      // adds 0.
      int result = this.key.hashCode();
      int languageHash = 0;
      String value = this.label;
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

      // utf8Data is hashed by content with Arrays.hashCode; revision is folded in last with
      // Long.hashCode, which mixes its high and low 32 bits.
      result = ((result * 31 + labelHash) * 31 + languageHash) * 31 + Arrays.hashCode(this.utf8Data);
      return result * 31 + java.lang.Long.hashCode(this.revision);
   }

   @Override
   public final String toString() {
      String dataText = Arrays.toString(this.utf8Data);
      StringBuilder builder = new StringBuilder().append(
         "SidecarEntry(key=").append(this.key).append(", label=").append(this.label).append(", language="
      );
      builder.append(this.language);
      builder.append(", utf8Data=");
      builder.append(dataText);
      builder.append(", revision=");
      return builder.append(this.revision).append(")").toString();
   }
}

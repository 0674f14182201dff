/*
 * Pairs a font name with its file bytes; SubtitleFontCache keeps these in each source's font list
 * and trims that list by data length.
 */
package app.subtitle.ass;

import java.util.Arrays;

public final class AssFont {
   public final String name;
   public final byte[] data;

   public AssFont(String name, byte[] data) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, "data");
      this.name = name;
      this.data = data;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof AssFont)) {
         return false;
      } else {
         AssFont that = (AssFont)other;
         if (!kotlin.jvm.internal.Intrinsics.areEqual(this.name, that.name)) {
            return false;
         } else {
            return kotlin.jvm.internal.Intrinsics.areEqual(this.data, that.data);
         }
      }
   }

   @Override
   public final int hashCode() {
      // A null name hashes to 0, as equals accepts it; the bytes are hashed by content.
      int nameHash = this.name == null ? 0 : this.name.hashCode();
      return nameHash * 31 + Arrays.hashCode(this.data);
   }

   @Override
   public final String toString() {
      String dataText = Arrays.toString(this.data);
      return "AssFont(name=" + this.name + ", data=" + dataText + ")";
   }
}

/*
 * Value type holding the counts and byte totals of kept and dropped fonts together with a byte
 * cap; all five fields take part in equals, hashCode and toString.
 */
package app.subtitle.ass;

public final class FontBudgetStats {
   public final int keptCount;
   /**
    * Byte totals are long, so sums over many fonts can pass Integer.MAX_VALUE (about 2 GiB)
    * without overflowing; the counts and the cap stay int.
    */
   public final long keptBytes;
   public final int droppedCount;
   public final long droppedBytes;
   public final int capBytes;

   public FontBudgetStats(int keptCount, long keptBytes, int droppedCount, long droppedBytes, int capBytes) {
      this.keptCount = keptCount;
      this.keptBytes = keptBytes;
      this.droppedCount = droppedCount;
      this.droppedBytes = droppedBytes;
      this.capBytes = capBytes;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof FontBudgetStats)) {
         return false;
      } else {
         FontBudgetStats that = (FontBudgetStats)other;
         // Fields are compared in declaration order, and the first mismatch returns false.
         if (this.keptCount != that.keptCount) {
            return false;
         } else if (this.keptBytes != that.keptBytes) {
            return false;
         } else if (this.droppedCount != that.droppedCount) {
            return false;
         } else if (this.droppedBytes != that.droppedBytes) {
            return false;
         } else {
            return this.capBytes == that.capBytes;
         }
      }
   }

   @Override
   public final int hashCode() {
      int keptCountHash = Integer.hashCode(this.keptCount);
      int keptBytesHash = java.lang.Long.hashCode(this.keptBytes);
      int droppedCountHash = Integer.hashCode(this.droppedCount);
      int droppedBytesHash = java.lang.Long.hashCode(this.droppedBytes);
      // Each field is folded in declaration order by multiplying the running value by 31; an
      // object with every field at 0 hashes to 0, since Integer.hashCode and Long.hashCode of 0
      // are both 0.
      int result = (((keptCountHash * 31 + keptBytesHash) * 31 + droppedCountHash) * 31 + droppedBytesHash) * 31;
      int capBytesHash = Integer.hashCode(this.capBytes);
      return result + capBytesHash;
   }

   @Override
   public final String toString() {
      return "FontBudgetStats(keptCount="
         + this.keptCount
         + ", keptBytes="
         + this.keptBytes
         + ", droppedCount="
         + this.droppedCount
         + ", droppedBytes="
         + this.droppedBytes
         + ", capBytes="
         + this.capBytes
         + ")";
   }
}

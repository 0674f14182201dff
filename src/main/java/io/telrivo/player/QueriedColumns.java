/*
 * Immutable holder for a nullable display name, size and last-modified value, with field-by-field
 * equals, hashCode and toString.
 */
package io.telrivo.player;

public final class QueriedColumns {
    public final String displayName;
    public final Long size;
    public final Long lastModified;

    public QueriedColumns(String str, Long l, Long l2) {
        this.displayName = str;
        this.size = l;
        this.lastModified = l2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QueriedColumns)) {
            return false;
        }
        QueriedColumns other = (QueriedColumns) obj;
        // Checks displayName, then size, then lastModified, and returns false at the first
        // mismatch.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(displayName, other.displayName)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(size, other.size)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(lastModified, other.lastModified);
    }

    public final int hashCode() {
        int i = 0;
        // Folds the fields with the 31 multiplier, with null counting as 0: displayName "a" with
        // both others null gives (97*31+0)*31+0 = 93,217.
        int result = (displayName == null ? 0 : displayName.hashCode()) * 31;
        int i2 = (result + (size == null ? 0 : size.hashCode())) * 31;
        if (lastModified != null) {
            i = lastModified.hashCode();
        }
        return i2 + i;
    }

    public final String toString() {
        return "QueriedColumns(displayName=" + displayName + ", size=" + size + ", lastModified=" + lastModified + ")";
    }
}

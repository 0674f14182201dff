/*
 * Immutable pair of a preference key and a display name, compared by both fields.
 */
package io.telrivo.player;

public final class PassthroughFailureInfo {
    public final String displayName;
    public final String prefKey;

    /**
     * The constructor takes prefKey first, the reverse of the field declaration order, so callers
     * must pass the key before the name.
     */
    public PassthroughFailureInfo(String prefKey, String displayName) {
        super();
        this.prefKey = prefKey;
        this.displayName = displayName;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PassthroughFailureInfo)) {
            return false;
        }
        PassthroughFailureInfo other = (PassthroughFailureInfo) obj;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.prefKey, other.prefKey) && kotlin.jvm.internal.Intrinsics.areEqual(this.displayName, other.displayName);
    }

    @Override
    public final int hashCode() {
        // Both fields are dereferenced here, so neither may be null.
        return this.displayName.hashCode() + (this.prefKey.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "PassthroughFailureInfo(prefKey=" + this.prefKey + ", displayName=" + this.displayName + ")";
    }
}

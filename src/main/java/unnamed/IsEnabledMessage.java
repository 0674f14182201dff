/*
 * Immutable message holding one nullable Boolean, compared and hashed by that value alone.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class IsEnabledMessage {
    public final Boolean enabled;

    public IsEnabledMessage(Boolean bool) {
        this.enabled = bool;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IsEnabledMessage)) {
            return false;
        }
        // Intrinsics.areEqual compares null-safely, so two messages whose flags are both null are
        // equal.
        return Intrinsics.areEqual(this.enabled, ((IsEnabledMessage) obj).enabled);
    }

    @Override
    public int hashCode() {
        Boolean bool = this.enabled;
        // A null flag hashes to 0, which keeps hashCode consistent with equals for null flags.
        if (bool == null) {
            return 0;
        }
        return bool.hashCode();
    }

    @Override
    public String toString() {
        return "IsEnabledMessage(enabled=" + this.enabled + ")";
    }
}

/*
 * Immutable message holding one nullable Boolean: whether the wakelock should be held.
 */
package unnamed;

import java.util.Objects;

/**
 * Value object for the wakelock toggle call, whose equality, hash and text all follow from its
 * single nullable enable field.
 */
public final class ToggleMessage {
    public final Boolean enable;

    public ToggleMessage(Boolean enable) {
        this.enable = enable;
    }

    @Override
    public boolean equals(Object obj) {
        // Objects.equals treats two null values as equal, which matches hashCode giving zero for
        // null.
        return this == obj || (obj instanceof ToggleMessage && Objects.equals(this.enable, ((ToggleMessage) obj).enable));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.enable);
    }

    @Override
    public String toString() {
        return "ToggleMessage(enable=" + this.enable + ")";
    }
}

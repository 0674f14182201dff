/*
 * Immutable triple of a RecoveryAction, a reason string and an attempt count, with field-by-field
 * equals, hashCode and toString.
 */
package io.telrivo.player;

import kotlin.jvm.internal.Intrinsics;

public final class RecoveryDecision {
    public final RecoveryAction action;
    public final String reason;
    public final int attempt;

    public RecoveryDecision(RecoveryAction action, String reason, int attempt) {
        this.action = action;
        this.reason = reason;
        this.attempt = attempt;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof RecoveryDecision)) return false;

        RecoveryDecision other = (RecoveryDecision) obj;
        if (this.action != other.action) return false;
        if (!Intrinsics.areEqual(this.reason, other.reason)) return false;
        return this.attempt == other.attempt;
    }

    @Override
    public int hashCode() {
        // Mixes action's hash with reason through unnamed.e_2.e, then adds attempt. A null action
        // makes this throw NullPointerException, even though equals accepts one.
        return Integer.hashCode(attempt) + unnamed.e_2.e(action.hashCode() * 31, 31, reason);
    }

    @Override
    public String toString() {
        return "RecoveryDecision(action=" + action + ", reason=" + reason + ", attempt=" + attempt + ")";
    }
}

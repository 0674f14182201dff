/*
 * Value pairing an allow flag with an optional DecoderMode skip reason, with equality, hashing and
 * a string form over both fields.
 */
package io.telrivo.player;

/** Gate decision for whether a preview may proceed, with an optional skip reason. */
public final class PreviewGateDecision {
    public final boolean allowed;
    public final DecoderMode skipReason;

    public PreviewGateDecision(boolean allowed, DecoderMode skipReason) {
        this.allowed = allowed;
        this.skipReason = skipReason;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PreviewGateDecision)) {
            return false;
        }
        PreviewGateDecision previewGateDecision = (PreviewGateDecision) obj;
        // skipReason is compared with != by identity, not with equals. Two null reasons count as
        // equal.
        if (this.allowed != previewGateDecision.allowed || this.skipReason != previewGateDecision.skipReason) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int allowedHash = Boolean.hashCode(this.allowed) * 31;
        DecoderMode decoderMode = this.skipReason;
        // Example: allowed true and skipReason null give Boolean.hashCode(true) 1231, times 31 is
        // 38161, plus 0 is 38161.
        return allowedHash + (decoderMode == null ? 0 : decoderMode.hashCode());
    }

    @Override
    public final String toString() {
        return "PreviewGateDecision(allowed=" + this.allowed + ", skipReason=" + this.skipReason + ")";
    }
}

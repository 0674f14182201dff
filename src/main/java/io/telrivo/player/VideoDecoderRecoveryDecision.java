/*
 * Immutable value describing one decoder recovery step: the fallback action, the attempt that
 * produced it, and whether to switch to software decoding and disable scrub previews. Equality
 * covers those four fields.
 */
package io.telrivo.player;

public final class VideoDecoderRecoveryDecision {

    /** Maximum number of recovery attempts. */
    private static final int MAX_RECOVERY_ATTEMPTS = 2;

    public final DecoderFallbackMode action;
    /** Attempt number that produced this decision. */
    public final int attempt;
    /**
     * When true the stream should switch to software decoding.
     */
    public final boolean preferSoftwareDecoder;
    /**
     * When true scrub preview thumbnails are disabled.
     */
    public final boolean disableScrubPreviews;

    /**
     * Takes disableScrubPreviews before preferSoftwareDecoder, the reverse of the field order, so
     * positional callers must follow this order.
     */
    public VideoDecoderRecoveryDecision(
            DecoderFallbackMode action,
            int attempt,
            boolean disableScrubPreviews,
            boolean preferSoftwareDecoder
    ) {
        this.action              = action;
        this.attempt             = attempt;
        this.disableScrubPreviews  = disableScrubPreviews;
        this.preferSoftwareDecoder = preferSoftwareDecoder;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VideoDecoderRecoveryDecision)) return false;
        VideoDecoderRecoveryDecision that = (VideoDecoderRecoveryDecision) o;
        return action == that.action
                && attempt == that.attempt
                && disableScrubPreviews == that.disableScrubPreviews
                && preferSoftwareDecoder == that.preferSoftwareDecoder;
    }

    @Override
    public final int hashCode() {
        // Requires a non-null action.
        int result = action.hashCode();
        result = 31 * result + Integer.hashCode(attempt);
        // The constant is the same for every instance, so mixing it in shifts all hashes alike and
        // keeps hashCode consistent with equals.
        result = 31 * result + Integer.hashCode(MAX_RECOVERY_ATTEMPTS);
        result = 31 * result + Boolean.hashCode(disableScrubPreviews);
        result = 31 * result + Boolean.hashCode(preferSoftwareDecoder);
        return result;
    }

    @Override
    public final String toString() {
        // maxAttempts is printed from the class constant, not from instance state.
        return "VideoDecoderRecoveryDecision(action=" + action +
                ", attempt=" + attempt +
                ", maxAttempts=" + MAX_RECOVERY_ATTEMPTS +
                ", disableScrubPreviews=" + disableScrubPreviews +
                ", preferSoftwareDecoder=" + preferSoftwareDecoder + ")";
    }
}

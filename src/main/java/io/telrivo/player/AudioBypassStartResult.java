/*
 * Value carrying the status, mode and message of an audio-bypass start attempt, with equality over
 * all three fields and matching hash and string forms.
 */
package io.telrivo.player;

/**
 * Structured start result for audio-bypass session bootstrap.
 */
public final class AudioBypassStartResult {
    public final String status;
    public final String mode;
    public final String message;

    public AudioBypassStartResult(String status, String mode, String message) {
        this.status = status;
        this.mode = mode;
        this.message = message;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AudioBypassStartResult)) {
            return false;
        }
        AudioBypassStartResult audioBypassStartResult = (AudioBypassStartResult) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.status, audioBypassStartResult.status) || !kotlin.jvm.internal.Intrinsics.areEqual(this.mode, audioBypassStartResult.mode) || !kotlin.jvm.internal.Intrinsics.areEqual(this.message, audioBypassStartResult.message)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // status is dereferenced directly, so it must be non-null to hash. mode is folded in
        // through unnamed.Strings.hashStep with multiplier 31, and a null message adds 0.
        int modeHash = unnamed.Strings.hashStep(this.status.hashCode() * 31, 31, this.mode);
        return modeHash + (this.message == null ? 0 : this.message.hashCode());
    }

    @Override
    public final String toString() {
        // startLabeled builds the prefix up to the message label, and the message value and
        // closing parenthesis are appended after it.
        return unnamed.Strings.startLabeled("AudioBypassStartResult(status=", this.status, ", mode=", this.mode, ", message=") + this.message + ")";
    }
}

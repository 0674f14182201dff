/*
 * Immutable value holding the ten inputs for starting an audio-bypass session, with field-by-field
 * equality, a matching multiply-by-31 hash, and a labeled string form. Two requests are equal only
 * when the four primitive fields match exactly and Intrinsics.areEqual accepts each of the six reference
 * fields, so equal requests always produce equal hashes.
 */
package io.telrivo.player;

/**
 * Inputs for starting audio-bypass session.
 */
public final class AudioBypassStartRequest {
    public final long sessionId;
    public final String sourceUri;
    /**
     * Nullable. hashCode counts null as 0, and toString prints "null".
     */
    public final Integer audioTrackIndex;
    public final String audioTrackFormatId;
    /**
     * May be null. It adds 0 to the hash in that case and is otherwise compared through Intrinsics.areEqual
     * like the other references.
     */
    public final androidx.media3.common.Format audioTrackFormat;
    public final boolean hasAnyAudioTrack;
    /**
     * Compared exactly in equals, with no tolerance; 1000 and 1001 make two requests unequal.
     */
    public final long startPositionMs;
    public final String sourceMode;
    public final boolean isLive;
    public final String cacheKey;

    public AudioBypassStartRequest(long sessionId, String sourceUri, Integer audioTrackIndex, String audioTrackFormatId, androidx.media3.common.Format audioTrackFormat, boolean hasAnyAudioTrack, long startPositionMs, String sourceMode, boolean isLive, String cacheKey) {
        this.sessionId = sessionId;
        this.sourceUri = sourceUri;
        this.audioTrackIndex = audioTrackIndex;
        this.audioTrackFormatId = audioTrackFormatId;
        this.audioTrackFormat = audioTrackFormat;
        this.hasAnyAudioTrack = hasAnyAudioTrack;
        this.startPositionMs = startPositionMs;
        this.sourceMode = sourceMode;
        this.isLive = isLive;
        this.cacheKey = cacheKey;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AudioBypassStartRequest)) {
            return false;
        }
        AudioBypassStartRequest audioBypassStartRequest = (AudioBypassStartRequest) obj;
        // Checks run in declaration order and stop at the first field that differs.
        if (this.sessionId != audioBypassStartRequest.sessionId || !kotlin.jvm.internal.Intrinsics.areEqual(this.sourceUri, audioBypassStartRequest.sourceUri) || !kotlin.jvm.internal.Intrinsics.areEqual(this.audioTrackIndex, audioBypassStartRequest.audioTrackIndex) || !kotlin.jvm.internal.Intrinsics.areEqual(this.audioTrackFormatId, audioBypassStartRequest.audioTrackFormatId) || !kotlin.jvm.internal.Intrinsics.areEqual(this.audioTrackFormat, audioBypassStartRequest.audioTrackFormat) || this.hasAnyAudioTrack != audioBypassStartRequest.hasAnyAudioTrack || this.startPositionMs != audioBypassStartRequest.startPositionMs || !kotlin.jvm.internal.Intrinsics.areEqual(this.sourceMode, audioBypassStartRequest.sourceMode) || this.isLive != audioBypassStartRequest.isLive || !kotlin.jvm.internal.Intrinsics.areEqual(this.cacheKey, audioBypassStartRequest.cacheKey)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step multiplies the running value by 31 and adds the next field's hash, counting a
        // null as 0. Example: sessionId 1 and sourceUri null give (1*31 + 0)*31 = 961.
        int sourceUriHash = ((Long.hashCode(this.sessionId) * 31) + (this.sourceUri == null ? 0 : this.sourceUri.hashCode())) * 31;
        Integer trackIndex = this.audioTrackIndex;
        int trackIndexHash = (sourceUriHash + (trackIndex == null ? 0 : trackIndex.hashCode())) * 31;
        String formatId = this.audioTrackFormatId;
        int formatIdHash = (trackIndexHash + (formatId == null ? 0 : formatId.hashCode())) * 31;
        androidx.media3.common.Format audioFormat = this.audioTrackFormat;
        // The format, hasAnyAudioTrack, startPositionMs and sourceMode are folded in the same way.
        int sourceModeHash = ((((((((formatIdHash + (audioFormat == null ? 0 : audioFormat.hashCode())) * 31) + Boolean.hashCode(this.hasAnyAudioTrack)) * 31) + Long.hashCode(this.startPositionMs)) * 31) + this.sourceMode.hashCode()) * 31);
        // isLive and then cacheKey finish the chain, with a null cacheKey adding 0. Int overflow
        // simply wraps, which is acceptable for a hash.
        return ((sourceModeHash + Boolean.hashCode(this.isLive)) * 31) + (this.cacheKey != null ? this.cacheKey.hashCode() : 0);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("AudioBypassStartRequest(sessionId=");
        builder.append(this.sessionId);
        builder.append(", sourceUri=");
        builder.append(this.sourceUri);
        builder.append(", audioTrackIndex=");
        builder.append(this.audioTrackIndex);
        builder.append(", audioTrackFormatId=");
        builder.append(this.audioTrackFormatId);
        builder.append(", audioTrackFormat=");
        builder.append(this.audioTrackFormat);
        builder.append(", hasAnyAudioTrack=");
        builder.append(this.hasAnyAudioTrack);
        // The helper gets both the start-position label and the next label, so the following
        // append supplies only the sourceMode value.
        builder.append(", startPositionMs=").append(this.startPositionMs).append(", sourceMode=");
        builder.append(this.sourceMode);
        builder.append(", isLive=");
        builder.append(this.isLive);
        builder.append(", cacheKey=");
        builder.append(this.cacheKey);
        builder.append(")");
        return builder.toString();
    }
}

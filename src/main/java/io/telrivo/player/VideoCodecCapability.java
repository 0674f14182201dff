/*
 * Immutable pair of an optional decoder instance limit and a software-decoder flag, as produced by
 * CodecFilters.summarizeCodecs, compared by value.
 */
package io.telrivo.player;

public final class VideoCodecCapability {
    /**
     * null when no qualifying decoder reported a positive limit; otherwise the smallest such
     * limit.
     */
    public final Integer hardwareMaxInstances;

    public final boolean hasSoftwareDecoder;

    public VideoCodecCapability(Integer hardwareMaxInstances, boolean hasSoftwareDecoder) {
        super();
        this.hardwareMaxInstances = hardwareMaxInstances;
        this.hasSoftwareDecoder = hasSoftwareDecoder;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VideoCodecCapability)) {
            return false;
        }
        VideoCodecCapability that = (VideoCodecCapability) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.hardwareMaxInstances, that.hardwareMaxInstances)) {
            return false;
        }
        return this.hasSoftwareDecoder == that.hasSoftwareDecoder;
    }

    @Override
    public final int hashCode() {
        Integer num = this.hardwareMaxInstances;
        // Both fields feed the hash, with a null limit hashing as 0, so equal objects hash alike.
        return Boolean.hashCode(this.hasSoftwareDecoder) + ((num == null ? 0 : num.hashCode()) * 31);
    }

    @Override
    public final String toString() {
        return "VideoCodecCapability(hardwareMaxSupportedInstances=" + this.hardwareMaxInstances + ", hasSoftwareDecoder=" + this.hasSoftwareDecoder + ")";
    }
}

/* Stand-in for Media3 AudioAttributes (called members only). */
package androidx.media3.common;

/**
 * Carries an audio content type and usage chosen through Builder; unlike Media3's builder, this
 * one has no setters for flags, capture policy or spatialization, so built instances always get
 * the fixed values below.
 */
public final class AudioAttributes {
    public final int contentType;
    public final int usage;
    public final int flags;
    public final int allowedCapturePolicy;
    public final int spatializationBehavior;
    public final boolean isContentSpatialized;
    public final boolean hapticChannelsMuted;

    private AudioAttributes(Builder builder) {
        contentType = builder.contentType;
        usage = builder.usage;
        flags = 0;
        allowedCapturePolicy = 1;
        spatializationBehavior = 0;
        isContentSpatialized = false;
        hapticChannelsMuted = true;
    }

    public AudioAttributes(int contentType, int flags, int usage, int allowedCapturePolicy, int spatializationBehavior,
            boolean isContentSpatialized, boolean hapticChannelsMuted) {
        this.contentType = contentType;
        this.flags = flags;
        this.usage = usage;
        this.allowedCapturePolicy = allowedCapturePolicy;
        this.spatializationBehavior = spatializationBehavior;
        this.isContentSpatialized = isContentSpatialized;
        this.hapticChannelsMuted = hapticChannelsMuted;
    }

    public static final class Builder {
        private int contentType;
        private int usage = 1;

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setUsage(int usage) {
            this.usage = usage;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(this);
        }
    }
}

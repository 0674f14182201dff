/* Stand-in for Media3 DefaultAudioSink (called members only): an audio sink holding the processors and
 * output options it was built with. */
package androidx.media3.exoplayer.audio;

import android.content.Context;
import androidx.media3.common.audio.AudioProcessor;

/**
 * In this stub the sink only stores the options it was built with and plays nothing, whereas the
 * Media3 DefaultAudioSink writes audio to the device through an AudioTrack.
 */
public final class DefaultAudioSink implements AudioSink {
    private final Context context;
    private final AudioProcessor[] audioProcessors;
    private final boolean enableFloatOutput;
    private final boolean enableAudioTrackPlaybackParams;

    private DefaultAudioSink(Builder builder) {
        this.context = builder.context;
        this.audioProcessors = builder.audioProcessors;
        this.enableFloatOutput = builder.enableFloatOutput;
        this.enableAudioTrackPlaybackParams = builder.enableAudioTrackPlaybackParams;
    }

    /** Collects the sink options; build() makes the sink from them. */
    public static final class Builder {
        private final Context context;
        private AudioProcessor[] audioProcessors = new AudioProcessor[0];
        private boolean enableFloatOutput;
        private boolean enableAudioTrackPlaybackParams;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAudioProcessors(AudioProcessor[] audioProcessors) {
            this.audioProcessors = audioProcessors.clone();
            return this;
        }

        public Builder setEnableFloatOutput(boolean enableFloatOutput) {
            this.enableFloatOutput = enableFloatOutput;
            return this;
        }

        public Builder setEnableAudioTrackPlaybackParams(boolean enableAudioTrackPlaybackParams) {
            this.enableAudioTrackPlaybackParams = enableAudioTrackPlaybackParams;
            return this;
        }

        public DefaultAudioSink build() {
            return new DefaultAudioSink(this);
        }
    }
}

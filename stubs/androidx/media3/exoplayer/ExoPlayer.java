/* Stand-in for Media3 ExoPlayer (called members only). The engine is not rebuilt here: build() gives a
 * plain player that keeps the state it is told and reports changes to its listeners. */
package androidx.media3.exoplayer;

import android.content.Context;
import android.view.SurfaceHolder;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.TrackSelector;
import java.util.List;

public interface ExoPlayer extends Player {
    void setSeekParameters(SeekParameters seekParameters);

    void setVideoSurfaceHolder(SurfaceHolder surfaceHolder);

    /** With true, playback pauses when an item ends and a later item follows. */
    void setPauseAtEndOfMediaItems(boolean pauseAtEndOfMediaItems);

    void setPreloadConfiguration(PreloadConfiguration preloadConfiguration);

    /** Format the audio renderer is playing, or null when none is playing. */
    Format getAudioFormat();

    /** How many renderers the player has, built by its renderers factory. */
    int getRendererCount();

    /** The renderer at index (0 to getRendererCount() - 1). */
    Renderer getRenderer(int index);

    void addMediaSources(List<MediaSource> mediaSources);

    /** How far ahead of the playing item the player loads later items. */
    final class PreloadConfiguration {
        /** No preloading of later items. */
        public static final PreloadConfiguration DEFAULT = new PreloadConfiguration(C.TIME_UNSET);

        public final long targetPreloadDurationUs;

        public PreloadConfiguration(long targetPreloadDurationUs) {
            this.targetPreloadDurationUs = targetPreloadDurationUs;
        }
    }

    final class Builder {
        final Context context;
        RenderersFactory renderersFactory;
        MediaSource.Factory mediaSourceFactory;
        TrackSelector trackSelector;
        LoadControl loadControl;
        AudioAttributes audioAttributes;
        boolean handleAudioFocus;
        boolean handleAudioBecomingNoisy;
        int wakeMode;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setRenderersFactory(RenderersFactory renderersFactory) {
            this.renderersFactory = renderersFactory;
            return this;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public Builder setTrackSelector(TrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        public Builder setLoadControl(LoadControl loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
            this.audioAttributes = audioAttributes;
            this.handleAudioFocus = handleAudioFocus;
            return this;
        }

        public Builder setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
            this.handleAudioBecomingNoisy = handleAudioBecomingNoisy;
            return this;
        }

        public Builder setWakeMode(int wakeMode) {
            this.wakeMode = wakeMode;
            return this;
        }

        public ExoPlayer build() {
            return new StandInExoPlayer(this);
        }
    }
}

/* Stand-in for Media3 Player (called members only). */
package androidx.media3.common;

import androidx.media3.common.text.CueGroup;
import java.util.List;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;
    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
    int PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM = 5;
    int TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0;
    int MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;
    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;
    int DISCONTINUITY_REASON_SEEK = 1;

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setMediaItem(MediaItem mediaItem, long startPositionMs);

    void addMediaItems(List<MediaItem> mediaItems);

    void removeMediaItem(int index);

    MediaItem getCurrentMediaItem();

    int getCurrentMediaItemIndex();

    Timeline getCurrentTimeline();

    void prepare();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    boolean isPlaying();

    void seekTo(long positionMs);

    void seekTo(int mediaItemIndex, long positionMs);

    long getCurrentPosition();

    long getDuration();

    long getBufferedPosition();

    void setPlaybackSpeed(float speed);

    void setVolume(float volume);

    float getVolume();

    Tracks getCurrentTracks();

    void release();

    interface Listener {
        default void onEvents(Player player, Events events) {}

        default void onTimelineChanged(Timeline timeline, int reason) {}

        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}

        default void onTracksChanged(Tracks tracks) {}

        default void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}

        default void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {}

        default void onIsLoadingChanged(boolean isLoading) {}

        @Deprecated
        default void onLoadingChanged(boolean isLoading) {}

        default void onAvailableCommandsChanged(Commands availableCommands) {}

        default void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {}

        @Deprecated
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

        default void onPlaybackStateChanged(int playbackState) {}

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

        default void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onRepeatModeChanged(int repeatMode) {}

        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}

        default void onPlayerError(PlaybackException error) {}

        default void onPlayerErrorChanged(PlaybackException error) {}

        @Deprecated
        default void onPositionDiscontinuity(int reason) {}

        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {}

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

        default void onSeekBackIncrementChanged(long seekBackIncrementMs) {}

        default void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {}

        default void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {}

        default void onAudioSessionIdChanged(int audioSessionId) {}

        default void onAudioAttributesChanged(AudioAttributes audioAttributes) {}

        default void onVolumeChanged(float volume) {}

        default void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {}

        default void onDeviceInfoChanged(DeviceInfo deviceInfo) {}

        default void onDeviceVolumeChanged(int volume, boolean muted) {}

        default void onVideoSizeChanged(VideoSize videoSize) {}

        default void onSurfaceSizeChanged(int width, int height) {}

        default void onRenderedFirstFrame() {}

        @Deprecated
        default void onCues(List<androidx.media3.common.text.Cue> cues) {}

        default void onCues(CueGroup cueGroup) {}

        default void onMetadata(Metadata metadata) {}
    }

    /**
     * Media3's PositionInfo also carries the media item, window and period indices and the content
     * position; this stub keeps only positionMs.
     */
    final class PositionInfo {
        public final long positionMs;

        public PositionInfo(long positionMs) {
            this.positionMs = positionMs;
        }
    }

    /**
     * Empty here; Media3's Events tells through contains which events occurred, so onEvents gets
     * nothing to query in this stub.
     */
    final class Events {
    }

    /**
     * Empty here; Media3's Commands answers contains for each available command.
     */
    final class Commands {
    }
}

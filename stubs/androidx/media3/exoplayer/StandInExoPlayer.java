/* Stand-in for the Media3 player engine: no decoding or rendering. It keeps the state it is told,
 * reports changes to its listeners on the main Looper, and on prepare checks that the current item can be
 * opened (a local file exists, an http(s) item's media source reads its first bytes), reporting onPlayerError
 * when it cannot. An item's duration and tracks are read with the framework's MediaExtractor, and its
 * subtitle configurations add text tracks; the track selection parameters decide which tracks are marked
 * selected. When the playing position reaches the item's duration, play pauses there
 * (pauseAtEndOfMediaItems), goes on to the next item of the playlist, or ends. */
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.TrackSelector;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class StandInExoPlayer implements ExoPlayer {
    /** One playlist entry: the item, and the source it was added as (null when added as an item). */
    private static final class Entry {
        final MediaItem mediaItem;
        final MediaSource mediaSource;
        final Object uid = new Object();
        /** What the media holds, learned when it was opened; unknown until then. */
        long durationUs = C.TIME_UNSET;
        List<TrackGroup> trackGroups = new ArrayList<>();
        /** Set once its first video frame was reported to the listeners. */
        boolean firstFrameRendered;

        Entry(MediaItem mediaItem, MediaSource mediaSource) {
            this.mediaItem = mediaItem;
            this.mediaSource = mediaSource;
        }
    }

    /** Duration and tracks read from a local media file. */
    private static final class Probe {
        long durationUs = C.TIME_UNSET;
        final List<TrackGroup> trackGroups = new ArrayList<>();
    }

    private interface Event {
        void send(Listener listener);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService opener = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "StandInExoPlayer:open");
        thread.setDaemon(true);
        return thread;
    });
    private final Context context;
    private final MediaSource.Factory mediaSourceFactory;
    private final TrackSelector trackSelector;
    private final LoadControl loadControl;
    private final RenderersFactory renderersFactory;
    /** The renderers the factory built for this player; they are given no samples. */
    private final Renderer[] renderers;
    private final AudioAttributes audioAttributes;
    private final boolean handleAudioFocus;
    private final boolean handleAudioBecomingNoisy;
    private final int wakeMode;

    private List<Entry> entries = new ArrayList<>();
    private int currentIndex;
    private boolean prepared;
    private boolean released;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private PlaybackException playerError;
    /** Position at baseRealtimeMs; while playing the position runs on from there at the set speed. */
    private long basePositionMs;
    private long baseRealtimeMs;
    private float speed = 1f;
    private float volume = 1f;
    private SeekParameters seekParameters = SeekParameters.CLOSEST_SYNC;
    private SurfaceHolder surfaceHolder;
    private boolean pauseAtEndOfMediaItems;
    private PreloadConfiguration preloadConfiguration = PreloadConfiguration.DEFAULT;
    /** Bumped for each open check so a late answer for an earlier item is dropped. */
    private int openGeneration;
    /** Runs when the playing item reaches its duration; posted while playing with a known duration. */
    private final Runnable itemEnd = this::onItemEnd;
    /** Set when play paused at the current item's end (pauseAtEndOfMediaItems); play then goes on past it. */
    private boolean pausedAtEnd;

    StandInExoPlayer(ExoPlayer.Builder builder) {
        context = builder.context;
        mediaSourceFactory = builder.mediaSourceFactory;
        trackSelector = builder.trackSelector;
        loadControl = builder.loadControl;
        renderersFactory = builder.renderersFactory;
        // The factory builds the player's renderers, as the engine does when it is made.
        renderers = renderersFactory != null ? renderersFactory.createRenderers(handler, null) : new Renderer[0];
        audioAttributes = builder.audioAttributes;
        handleAudioFocus = builder.handleAudioFocus;
        handleAudioBecomingNoisy = builder.handleAudioBecomingNoisy;
        wakeMode = builder.wakeMode;
        if (trackSelector != null) {
            trackSelector.init(() -> {
                send(l -> l.onTrackSelectionParametersChanged(trackSelector.getParameters()));
                sendTracks();
            });
        }
    }

    // Listeners and events.

    @Override
    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void send(Event event) {
        handler.post(() -> {
            if (released) {
                return;
            }
            for (Listener listener : listeners) {
                event.send(listener);
            }
        });
    }

    // Playlist.

    @Override
    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        List<Entry> list = new ArrayList<>();
        list.add(new Entry(mediaItem, null));
        replaceEntries(list, startPositionMs);
    }

    @Override
    public void addMediaItems(List<MediaItem> mediaItems) {
        List<Entry> added = new ArrayList<>();
        for (MediaItem item : mediaItems) {
            added.add(new Entry(item, null));
        }
        appendEntries(added);
    }

    @Override
    public void addMediaSources(List<MediaSource> mediaSources) {
        List<Entry> added = new ArrayList<>();
        for (MediaSource source : mediaSources) {
            added.add(new Entry(source.getMediaItem(), source));
        }
        appendEntries(added);
    }

    @Override
    public void removeMediaItem(int index) {
        if (index < 0 || index >= entries.size()) {
            return;
        }
        List<Entry> list = new ArrayList<>(entries);
        list.remove(index);
        entries = list;
        sendTimeline();
        if (index < currentIndex) {
            currentIndex--;
        } else if (index == currentIndex) {
            // The item that followed takes the removed one's place, from its start.
            if (currentIndex >= list.size()) {
                currentIndex = Math.max(0, list.size() - 1);
            }
            rebase();
            basePositionMs = 0;
            pausedAtEnd = false;
            MediaItem item = getCurrentMediaItem();
            send(l -> l.onMediaItemTransition(item, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED));
            reload();
        }
    }

    private void replaceEntries(List<Entry> list, long startPositionMs) {
        rebase();
        pausedAtEnd = false;
        entries = list;
        currentIndex = 0;
        basePositionMs = Math.max(0, startPositionMs);
        sendTimeline();
        MediaItem item = getCurrentMediaItem();
        send(l -> l.onMediaItemTransition(item, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED));
        reload();
    }

    private void appendEntries(List<Entry> added) {
        boolean wasEmpty = entries.isEmpty();
        List<Entry> list = new ArrayList<>(entries);
        list.addAll(added);
        entries = list;
        sendTimeline();
        if (wasEmpty && !list.isEmpty()) {
            MediaItem item = getCurrentMediaItem();
            send(l -> l.onMediaItemTransition(item, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED));
            reload();
        }
    }

    private void sendTimeline() {
        Timeline timeline = getCurrentTimeline();
        send(l -> l.onTimelineChanged(timeline, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED));
    }

    private void sendTracks() {
        Tracks tracks = getCurrentTracks();
        send(l -> l.onTracksChanged(tracks));
        showSelectedSubtitle(tracks); // cues of the selected sidecar text track
    }

    // Subtitle cues. The selected sidecar text track's file goes to the text renderer, which
    // parses it; while a file is shown, a tick renders at the current position every CUE_TICK_MS, and the
    // renderer hands the cues active there to the listeners' onCues.
    private static final long CUE_TICK_MS = 50;
    private final androidx.media3.exoplayer.text.TextRenderer textRenderer =
            new androidx.media3.exoplayer.text.TextRenderer(cueGroup -> send(l -> l.onCues(cueGroup)),
                    Looper.getMainLooper());
    private boolean subtitleShown;
    private final Runnable cueTick = new Runnable() {
        @Override
        public void run() {
            textRenderer.render(getCurrentPosition() * 1000, SystemClock.elapsedRealtime() * 1000);
            if (!released && subtitleShown) {
                handler.postDelayed(this, CUE_TICK_MS);
            }
        }
    };

    /** The selected text group whose format id is a subtitle configuration's uri names the file shown. */
    private void showSelectedSubtitle(Tracks tracks) {
        MediaItem item = getCurrentMediaItem();
        MediaItem.SubtitleConfiguration shown = null;
        if (item != null && item.localConfiguration != null && item.localConfiguration.subtitleConfigurations != null) {
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_TEXT || !group.isTrackSelected(0)) {
                    continue;
                }
                String id = group.getMediaTrackGroup().getFormat(0).id;
                for (MediaItem.SubtitleConfiguration config : item.localConfiguration.subtitleConfigurations) {
                    if (config.uri != null && config.uri.toString().equals(id)) {
                        shown = config;
                    }
                }
            }
        }
        try {
            textRenderer.replaceStream(shown);
        } catch (IOException e) {
            android.util.Log.w("StandInExoPlayer", "subtitle " + shown.uri + " unreadable: " + e);
        }
        subtitleShown = shown != null;
        handler.removeCallbacks(cueTick);
        handler.post(cueTick);
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return currentIndex < entries.size() ? entries.get(currentIndex).mediaItem : null;
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return currentIndex;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return new EntryTimeline(entries);
    }

    /** One window and one period per entry; a duration is known once its entry was opened. */
    private static final class EntryTimeline extends Timeline {
        private final List<Entry> entries;

        EntryTimeline(List<Entry> entries) {
            this.entries = entries;
        }

        @Override
        public int getWindowCount() {
            return entries.size();
        }

        @Override
        public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
            window.isDynamic = false;
            window.isPlaceholder = false;
            window.isLive = false;
            window.defaultPositionUs = 0;
            window.durationUs = entries.get(windowIndex).durationUs;
            return window;
        }

        @Override
        public Period getPeriod(int periodIndex, Period period, boolean setIds) {
            Object uid = setIds ? entries.get(periodIndex).uid : null;
            return period.set(uid, uid, periodIndex, entries.get(periodIndex).durationUs, 0, null, false);
        }
    }

    // Preparing and opening.

    @Override
    public void prepare() {
        prepared = true;
        if (playerError != null) {
            playerError = null;
            send(l -> l.onPlayerErrorChanged(null));
        }
        reload();
    }

    /** When prepared, (re)checks the current item: BUFFERING until the check answers, ENDED for no items. */
    private void reload() {
        if (!prepared || released) {
            return;
        }
        openGeneration++;
        if (entries.isEmpty()) {
            setState(STATE_ENDED);
            return;
        }
        setState(STATE_BUFFERING);
        int generation = openGeneration;
        Entry entry = currentIndex < entries.size() ? entries.get(currentIndex) : null;
        MediaItem item = entry != null ? entry.mediaItem : null;
        Uri uri = item != null && item.localConfiguration != null ? item.localConfiguration.uri : null;
        MediaSource source = entry != null && entry.mediaSource != null ? entry.mediaSource
                : mediaSourceFactory != null && uri != null ? mediaSourceFactory.createMediaSource(item) : null;
        Context context = this.context;
        opener.execute(() -> {
            PlaybackException error = open(uri, source);
            Probe probe = error == null ? probe(context, uri) : null;
            handler.post(() -> onOpened(generation, error, probe));
        });
    }

    private void onOpened(int generation, PlaybackException error, Probe probe) {
        if (released || generation != openGeneration) {
            return;
        }
        if (error == null) {
            if (currentIndex < entries.size()) {
                Entry entry = entries.get(currentIndex);
                if (probe != null) {
                    entry.durationUs = probe.durationUs;
                }
                // Groups are made once per entry, so overrides naming them keep holding on a reload.
                if (entry.trackGroups.isEmpty()) {
                    List<TrackGroup> groups = new ArrayList<>();
                    if (probe != null) {
                        groups.addAll(probe.trackGroups);
                    }
                    groups.addAll(sidecarTextGroups(entry.mediaItem));
                    entry.trackGroups = groups;
                }
                sendTimeline();
                sendTracks();
            }
            setState(STATE_READY);
            // With a video output, an item with a video track shows its first frame once it is ready.
            Entry entry = currentIndex < entries.size() ? entries.get(currentIndex) : null;
            if (entry != null && surfaceHolder != null && !entry.firstFrameRendered
                    && entry.trackGroups.stream().anyMatch(group -> group.type == C.TRACK_TYPE_VIDEO)) {
                entry.firstFrameRendered = true;
                send(Listener::onRenderedFirstFrame);
            }
            return;
        }
        prepared = false;
        playerError = error;
        send(l -> l.onPlayerErrorChanged(error));
        send(l -> l.onPlayerError(error));
        setState(STATE_IDLE);
    }

    /** One text group per subtitle configuration of the item, after the media's own tracks. */
    private static List<TrackGroup> sidecarTextGroups(MediaItem item) {
        List<TrackGroup> groups = new ArrayList<>();
        if (item == null || item.localConfiguration == null || item.localConfiguration.subtitleConfigurations == null) {
            return groups;
        }
        for (MediaItem.SubtitleConfiguration config : item.localConfiguration.subtitleConfigurations) {
            Format format = new Format(config.label, config.language, -1, null, config.mimeType, -1);
            format.id = config.uri != null ? config.uri.toString() : null;
            groups.add(new TrackGroup(C.TRACK_TYPE_TEXT, format));
        }
        return groups;
    }

    /** Returns null when the uri can be opened, else the error to report. */
    private static PlaybackException open(Uri uri, MediaSource source) {
        if (uri == null) {
            return ExoPlaybackException.createForSource(new FileNotFoundException("no uri"),
                    PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            String path = uri.getPath();
            if (path == null || !new File(path).isFile()) {
                return ExoPlaybackException.createForSource(new FileNotFoundException(String.valueOf(path)),
                        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
            }
            return null;
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            try {
                // The item's media source reads its first bytes, retrying as its load error policy says.
                if (source != null) {
                    source.loadFirstBytes();
                }
                return null;
            } catch (IOException | RuntimeException e) {
                IOException cause = e instanceof IOException ? (IOException) e : new IOException(e);
                return ExoPlaybackException.createForSource(cause,
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
            }
        }
        // Other schemes (content:, asset:, ...) are taken as openable.
        return null;
    }

    /**
     * Reads a file, content or http(s) item's tracks with MediaExtractor, one group per track, and its
     * duration as the longest track's. Returns null for other schemes or when the media can't be read.
     */
    private static Probe probe(Context context, Uri uri) {
        String scheme = uri.getScheme();
        MediaExtractor extractor = new MediaExtractor();
        try {
            if (scheme == null || "file".equals(scheme)) {
                extractor.setDataSource(uri.getPath());
            } else if ("content".equals(scheme) && context != null) {
                extractor.setDataSource(context, uri, null);
            } else if ("http".equals(scheme) || "https".equals(scheme)) {
                extractor.setDataSource(uri.toString());
            } else {
                return null;
            }
            Probe probe = new Probe();
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat mediaFormat = extractor.getTrackFormat(i);
                if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
                    long durationUs = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                    probe.durationUs = Math.max(probe.durationUs, durationUs);
                }
                String mimeType = MimeTypes.normalizeMimeType(mediaFormat.getString(MediaFormat.KEY_MIME));
                int type = MimeTypes.isAudio(mimeType) ? C.TRACK_TYPE_AUDIO
                        : MimeTypes.isVideo(mimeType) ? C.TRACK_TYPE_VIDEO
                        : MimeTypes.isText(mimeType) ? C.TRACK_TYPE_TEXT : -1;
                String language = mediaFormat.getString(MediaFormat.KEY_LANGUAGE);
                Format format = new Format(null, "und".equals(language) ? null : language,
                        mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE, -1), null, mimeType,
                        mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT, -1));
                format.sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE, -1);
                format.id = String.valueOf(mediaFormat.getInteger(MediaFormat.KEY_TRACK_ID, i + 1));
                probe.trackGroups.add(new TrackGroup(type, format));
            }
            return probe;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            extractor.release();
        }
    }

    // Play state.

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        boolean wasPlaying = isPlaying();
        rebase();
        this.playWhenReady = playWhenReady;
        send(l -> l.onPlayWhenReadyChanged(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST));
        sendIsPlaying(wasPlaying);
        scheduleItemEnd();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public boolean isPlaying() {
        return playWhenReady && playbackState == STATE_READY;
    }

    private void setState(int state) {
        if (playbackState == state) {
            return;
        }
        boolean wasPlaying = isPlaying();
        rebase();
        playbackState = state;
        send(l -> l.onPlaybackStateChanged(state));
        sendIsPlaying(wasPlaying);
        scheduleItemEnd();
    }

    /** (Re)posts itemEnd for when the position reaches the current item's duration, while playing. */
    private void scheduleItemEnd() {
        handler.removeCallbacks(itemEnd);
        long durationMs = getDuration();
        if (released || !isPlaying() || durationMs == C.TIME_UNSET || speed <= 0f) {
            return;
        }
        long remainingMs = Math.max(0, durationMs - getCurrentPosition());
        handler.postDelayed(itemEnd, (long) Math.ceil(remainingMs / speed));
    }

    /**
     * The playing item reached its end. With pauseAtEndOfMediaItems play pauses there (reason 5) the
     * first time; otherwise the next item starts (transition reason 1), or with none left play ends.
     */
    private void onItemEnd() {
        long durationMs = getDuration();
        if (released || !isPlaying() || durationMs == C.TIME_UNSET) {
            return;
        }
        rebase();
        basePositionMs = durationMs;
        if (pauseAtEndOfMediaItems && !pausedAtEnd) {
            pausedAtEnd = true;
            playWhenReady = false;
            send(l -> l.onPlayWhenReadyChanged(false, PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM));
            sendIsPlaying(true);
            return;
        }
        pausedAtEnd = false;
        if (currentIndex + 1 < entries.size()) {
            currentIndex++;
            basePositionMs = 0;
            MediaItem item = getCurrentMediaItem();
            send(l -> l.onMediaItemTransition(item, MEDIA_ITEM_TRANSITION_REASON_AUTO));
            reload();
        } else {
            setState(STATE_ENDED);
        }
    }

    private void sendIsPlaying(boolean wasPlaying) {
        boolean playing = isPlaying();
        if (playing != wasPlaying) {
            send(l -> l.onIsPlayingChanged(playing));
        }
    }

    // Position.

    /** Folds the time played so far into basePositionMs; called before anything that changes the clock. */
    private void rebase() {
        basePositionMs = getCurrentPosition();
        baseRealtimeMs = SystemClock.elapsedRealtime();
    }

    @Override
    public long getCurrentPosition() {
        if (!isPlaying()) {
            return basePositionMs;
        }
        return basePositionMs + (long) ((SystemClock.elapsedRealtime() - baseRealtimeMs) * speed);
    }

    @Override
    public long getDuration() {
        long durationUs = currentIndex < entries.size() ? entries.get(currentIndex).durationUs : C.TIME_UNSET;
        return durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
    }

    @Override
    public long getBufferedPosition() {
        return getCurrentPosition();
    }

    @Override
    public void seekTo(long positionMs) {
        seekTo(currentIndex, positionMs);
    }

    @Override
    public void seekTo(int mediaItemIndex, long positionMs) {
        if (mediaItemIndex < 0 || (!entries.isEmpty() && mediaItemIndex >= entries.size())) {
            return;
        }
        PositionInfo oldPosition = new PositionInfo(getCurrentPosition());
        rebase();
        boolean itemChanged = mediaItemIndex != currentIndex;
        currentIndex = mediaItemIndex;
        basePositionMs = Math.max(0, positionMs);
        pausedAtEnd = false;
        PositionInfo newPosition = new PositionInfo(basePositionMs);
        send(l -> l.onPositionDiscontinuity(oldPosition, newPosition, DISCONTINUITY_REASON_SEEK));
        if (itemChanged) {
            MediaItem item = getCurrentMediaItem();
            send(l -> l.onMediaItemTransition(item, MEDIA_ITEM_TRANSITION_REASON_SEEK));
        }
        if (itemChanged || playbackState == STATE_ENDED) {
            reload();
        }
        scheduleItemEnd();
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        rebase();
        this.speed = speed;
        PlaybackParameters parameters = new PlaybackParameters(speed);
        send(l -> l.onPlaybackParametersChanged(parameters));
        scheduleItemEnd();
    }

    @Override
    public void setVolume(float volume) {
        float clamped = Math.max(0f, Math.min(1f, volume));
        if (clamped == this.volume) {
            return;
        }
        this.volume = clamped;
        send(l -> l.onVolumeChanged(clamped));
    }

    @Override
    public float getVolume() {
        return volume;
    }

    // Settings kept as told.

    @Override
    public void setSeekParameters(SeekParameters seekParameters) {
        this.seekParameters = seekParameters;
    }

    @Override
    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    @Override
    public void setPauseAtEndOfMediaItems(boolean pauseAtEndOfMediaItems) {
        this.pauseAtEndOfMediaItems = pauseAtEndOfMediaItems;
    }

    @Override
    public void setPreloadConfiguration(PreloadConfiguration preloadConfiguration) {
        this.preloadConfiguration = preloadConfiguration;
    }

    /**
     * The current item's tracks. Per track type: none is selected when the type is disabled; with an
     * override for the type, the override's tracks are; else the first track of the type is.
     */
    @Override
    public Tracks getCurrentTracks() {
        if (currentIndex >= entries.size()) {
            return Tracks.EMPTY;
        }
        TrackSelectionParameters parameters = trackSelector != null ? trackSelector.getParameters() : null;
        List<Integer> chosenTypes = new ArrayList<>();
        List<Tracks.Group> groups = new ArrayList<>();
        for (TrackGroup trackGroup : entries.get(currentIndex).trackGroups) {
            boolean[] selected = new boolean[trackGroup.length];
            int type = trackGroup.type;
            boolean overridden = parameters != null
                    && parameters.overrides.values().stream().anyMatch(o -> o.mediaTrackGroup.type == type);
            if (parameters != null && parameters.disabledTrackTypes.contains(type)) {
                // Nothing of a disabled type plays.
            } else if (overridden) {
                TrackSelectionOverride override = parameters.overrides.get(trackGroup);
                if (override != null) {
                    for (int index : override.trackIndices) {
                        if (index >= 0 && index < selected.length) {
                            selected[index] = true;
                        }
                    }
                }
            } else if (type != -1 && !chosenTypes.contains(type) && selected.length > 0) {
                chosenTypes.add(type);
                selected[0] = true;
            }
            groups.add(new Tracks.Group(trackGroup, selected));
        }
        return new Tracks(groups);
    }

    @Override
    public Format getAudioFormat() {
        return null;
    }

    // The renderers built by the renderers factory.
    @Override
    public int getRendererCount() {
        return renderers.length;
    }

    @Override
    public Renderer getRenderer(int index) {
        return renderers[index];
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        rebase();
        released = true;
        prepared = false;
        openGeneration++;
        playbackState = STATE_IDLE;
        surfaceHolder = null;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
        opener.shutdownNow();
        for (Renderer renderer : renderers) {
            renderer.release();
        }
    }
}

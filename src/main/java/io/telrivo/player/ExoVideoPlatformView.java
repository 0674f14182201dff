package io.telrivo.player;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Assertions;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ExoPlayer.PreloadConfiguration;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.session.MediaSession;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class ExoVideoPlatformView implements PlatformView, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, Player.Listener {
    /**
     * Subdirectory of the app cache dir that holds the shared SimpleCache; getMediaCache creates
     * the cache there once per process.
     */
    private static final String CACHE_DIR_NAME = "exo-media-cache";
    /**
     * Key of the most recent open across all views, set by noteOpen on the main thread and read by
     * dropKeys on the janitor thread, hence volatile.
     */
    private static volatile String latestOpenKey;
    /**
     * Process-wide open counter: noteOpen increments it and hands the new value to the view,
     * isLatestOpen compares a view's number against it, and dropKeysInBackground records it so
     * dropKeys can tell whether a newer open happened.
     */
    private static volatile long openCount;
    /**
     * One SimpleCache for every view in the process, read and written only inside the synchronized
     * Companion methods getMediaCache and sharedCacheOrNull.
     */
    private static SimpleCache sharedCache;
    /**
     * Evictor paired with sharedCache; each later getMediaCache call resets its maxBytes to the
     * calling view's cap.
     */
    private static ForwardWindowCacheEvictor sharedEvictor;
    public static final Companion Companion = new Companion();
    /**
     * A single thread, so cache drops run one at a time in submission order. Its thread is a
     * daemon, from createThread.
     */
    private static final ExecutorService janitor =
            Executors.newSingleThreadExecutor(ExoVideoPlatformView::createThread);
    /**
     * True when the current key came from a Dart cacheKey rather than from the url; release only
     * considers keeping cached bytes for such a key.
     */
    private boolean currentKeyFromDart;
    /**
     * Player duration in ms, 0 when unknown; written on the main thread by updateCacheSnapshots
     * and read by the precache thread, hence volatile.
     */
    private volatile long durationMsSnapshot;
    private EventChannel.EventSink eventSink;
    /**
     * Last known position in ms, refreshed every progress tick and set at each open;
     * recoverFromAudioFailure seeks back to it and logCacheSize uses it for the cache bar.
     */
    private volatile long lastPositionMs;
    /**
     * Time from elapsedRealtime and the networkBytes total at the previous net-speed sample; a
     * time of 0 means no sample has been taken yet, so the first call only records a baseline.
     */
    private long netSampleAtMs;
    private long netSampleBytes;
    /**
     * Number noteOpen returned for this view's latest open; release compares it with the global
     * counter to learn whether any open came after it.
     */
    private long openNumber;
    /**
     * Set when playback stopped at the end of the current item while a next item is queued; play
     * and playOrPause then re-emit finish instead of resuming, and an open, seek or new preload
     * clears it.
     */
    private boolean pausedAtItemBoundary;
    /**
     * Estimated byte offset of the play head, written by updateCacheSnapshots and read by the
     * precache thread as the start of its forward window.
     */
    private volatile long playByteSnapshot;
    /**
     * Running precacher of the current open, or null when there is no disk cache, no forward
     * window or the url is not precacheable.
     */
    private ForwardPreCacher precacher;
    /**
     * Cache key, url and start offset of the item queued by preloadNext; a non-null queuedNextUrl
     * is what every boundary check tests to decide whether a next item is waiting.
     */
    private String queuedNextCacheKey;
    private long queuedNextStartMs;
    private String queuedNextUrl;
    /**
     * Set once by release; emit checks it before posting and deliverEvent checks it again on main,
     * so nothing reaches Dart after teardown.
     */
    private volatile boolean released;
    private final Thread hangWatchdog;
    /**
     * Counts progress ticks so logCacheSize runs on every 10th tick and sendNetSpeed on every 2nd.
     */
    private int tickCount;
    /**
     * False from each cold open until onRenderedFirstFrame; every state event carries it so Dart
     * knows when video is actually on screen.
     */
    private boolean viewReady;
    private final Context context;
    private final String tag;
    private final SurfaceView surfaceView;
    private final SubtitleView subtitleView;
    private final AspectRatioFrameLayout contentFrame;
    private final FrameLayout container;
    private final DefaultTrackSelector trackSelector;
    private final MethodChannel methodChannel;
    private final EventChannel eventChannel;
    private final Handler main;
    private final Runnable progressTick;
    /**
     * Running total of bytes read over the network by every http source from httpFactory,
     * including the precacher's reads; atomic because transfer callbacks arrive on whichever
     * thread is reading.
     */
    private final AtomicLong networkBytes;
    private final TransferListener netSpeedListener;
    /**
     * Kept so applyHttpHeaders can set the default request headers again before each non-empty
     * open.
     */
    private final DefaultHttpDataSource.Factory httpFactory;
    /**
     * Subtitle urls of the queued item; an open only counts as a preload hit when its subtitle
     * urls equal these, element by element in order.
     */
    private List<String> queuedNextSubUrls;
    /**
     * Byte length of the current file, -1 until the precacher's probe finds it; reset to -1 on
     * each open in startForwardPrecache.
     */
    private volatile long contentLengthBytes;
    /**
     * Cache key of the current open: the Dart cacheKey when given, else the url; empty before the
     * first open.
     */
    private volatile String currentKey;
    /**
     * Every key this view started precaching; entries are only ever added, and release schedules
     * all of them for removal except the one it may keep.
     */
    private final Set<String> writtenKeys;
    /**
     * Audio track ids whose decoder failed during the current open, skipped when choosing a
     * fallback; cleared at each open.
     */
    private final Set<String> failedAudioIds;
    /**
     * Override for each audio track id in "group:track" form, in track order; the map is replaced
     * only by a non-empty one, so a fallback can still be built while the current tracks list no
     * audio.
     */
    private Map<String, TrackSelectionOverride> audioOverrides;
    /**
     * Format name to Boolean from the creation args; a name that is missing or not true counts as
     * passthrough off in isPassthroughDisabled.
     */
    private final Map<String, Boolean> passthroughPrefs;
    private DataSource.Factory upstreamFactory;
    /**
     * Null in memory mode; otherwise the shared cache and its evictor, the same instances for
     * every disk-mode view.
     */
    private SimpleCache mediaCache;
    private volatile ForwardWindowCacheEvictor mediaEvictor;
    /**
     * Total disk cap and the forward part of it, in bytes; cacheForwardBytes also sets how far
     * ahead of the play byte the precacher fills and how far sendProgress looks for cached data.
     */
    private long cacheCapBytes;
    private long cacheForwardBytes;
    private final MediaSource.Factory mediaSourceFactory;
    private final ExoPlayer player;
    private MediaSession mediaSession;

    /**
     * Runs on the platform thread with the creation args; any missing or wrongly typed arg falls
     * back to a default (no headers, memory cache, no phone audio handling, start 0, default
     * subtitle style). Channels are wired before openUrl at the end, but eventSink stays null
     * until onListen, so the events that opening emits are dropped and onListen sends a fresh
     * snapshot instead.
     */
    public ExoVideoPlatformView(Context context, int id, Map<String, ? extends Object> args, BinaryMessenger messenger) {
        this.context = context;
        tag = "ExoVideoView";
        this.surfaceView = new SurfaceView(context);
        subtitleView = new SubtitleView(context, null);
        AspectRatioFrameLayout frame = new AspectRatioFrameLayout(context, null);
        // FIT letterboxes the surface inside the frame to the ratio that onVideoSizeChanged sets.
        frame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        frame.addView(this.surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentFrame = frame;
        FrameLayout root = new FrameLayout(context);
        root.addView(contentFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Added after the video frame, so the subtitle overlay is drawn above it.
        root.addView(subtitleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setFocusable(false);
        // FOCUS_BLOCK_DESCENDANTS: neither the root nor its children take focus away
        // from Flutter.
        root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        container = root;
        trackSelector = new DefaultTrackSelector(context);
        // The view id is part of both channel names, so each platform view instance gets its own
        // method and event channel.
        methodChannel = new MethodChannel(messenger, "telrivo/exoplayer/method/" + id);
        eventChannel = new EventChannel(messenger, "telrivo/exoplayer/event/" + id);
        Looper mainLooper = Looper.getMainLooper();
        main = new Handler(mainLooper);
        // Runs every 500 ms on the main thread, from the end of the constructor until release
        // removes it; re-posting itself at the end of each run keeps the loop going, and nothing
        // else schedules it.
        progressTick = new Runnable() {
            @Override
            public void run() {
                ExoVideoPlatformView.this.sendProgress();
                ExoVideoPlatformView view = ExoVideoPlatformView.this;
                view.tickCount = view.tickCount + 1;
                // Ten ticks of 500 ms put one cache log line every 5 s.
                if (ExoVideoPlatformView.this.tickCount % 10 == 0) {
                    ExoVideoPlatformView.this.logCacheSize();
                }
                // Every second tick, so each net-speed sample spans about 1 s.
                if (ExoVideoPlatformView.this.tickCount % 2 == 0) {
                    ExoVideoPlatformView.this.sendNetSpeed();
                }
                ExoVideoPlatformView.this.main.postDelayed(this, 500L);
            }
        };
        networkBytes = new AtomicLong(0L);
        netSpeedListener = new TransferListener() {
            @Override
            public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
                // Only network transfers count, so reads served from the disk cache never raise
                // the reported speed.
                if (isNetwork) {
                    ExoVideoPlatformView.this.networkBytes.addAndGet(bytesTransferred);
                }
            }

            @Override
            public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            }

            @Override
            public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            }

            @Override
            public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            }
        };
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        // Lets a redirect cross between http and https instead of failing the request.
        httpDataSourceFactory.setAllowCrossProtocolRedirects(true);
        httpDataSourceFactory.setTransferListener(netSpeedListener);
        httpFactory = httpDataSourceFactory;
        List noSubUrls = CollectionsKt.emptyList();
        queuedNextSubUrls = noSubUrls;
        // -1 marks the length as unknown until the precacher's probe stores a real one.
        contentLengthBytes = -1L;
        currentKey = "";
        writtenKeys = new LinkedHashSet<>();
        failedAudioIds = new LinkedHashSet<>();
        Map emptyMap = MapsKt.emptyMap();
        audioOverrides = emptyMap;
        Object rawPassthrough = args != null ? args.get("audioPassthrough") : null;
        Map passthrough = rawPassthrough instanceof Map ? (Map) rawPassthrough : null;
        passthroughPrefs = passthrough != null ? passthrough : emptyMap;
        // Headers go onto the factory before any source is created from it.
        applyHttpHeaders(args != null ? args.get("httpHeaders") : null);
        // Each http source is wrapped in a RedirectAwareDataSource, so a url that was
        // redirected is reopened at its recorded landing (one redirect record per view).
        RedirectCache redirectCache = new RedirectCache();
        this.upstreamFactory = new DefaultDataSource.Factory(context,
                () -> new RedirectAwareDataSource(httpDataSourceFactory.createDataSource(), redirectCache, null));
        Object rawPhoneAudio = args != null ? args.get("phoneAudioBehaviour") : null;
        Boolean phoneAudio = rawPhoneAudio instanceof Boolean ? (Boolean) rawPhoneAudio : null;
        boolean phoneAudioBehaviour = phoneAudio != null ? phoneAudio : false;
        Object rawUseDisk = args != null ? args.get("cacheUseDisk") : null;
        Boolean useDisk = rawUseDisk instanceof Boolean ? (Boolean) rawUseDisk : null;
        boolean cacheUseDisk = useDisk != null ? useDisk.booleanValue() : false;
        // Forward and back windows default to 0 when missing; the cap is their sum, so 200 MB
        // forward plus 50 MB back gives a 250 MB cap.
        Object rawForward = args != null ? args.get("cacheForwardBytes") : null;
        Number forwardNumber = rawForward instanceof Number ? (Number) rawForward : null;
        long forwardBytes = forwardNumber != null ? forwardNumber.longValue() : 0L;
        Object rawBack = args != null ? args.get("cacheBackBytes") : null;
        Number backNumber = rawBack instanceof Number ? (Number) rawBack : null;
        long backBytes = backNumber != null ? backNumber.longValue() : 0L;
        long capBytes = forwardBytes + backBytes;
        DataSource.Factory dataSourceFactory;
        // Disk mode needs both the flag and a positive cap; otherwise the player reads straight
        // from upstreamFactory and nothing is written to disk.
        if (cacheUseDisk && capBytes > 0L) {
            Pair cacheAndEvictor = Companion.getMediaCache(context, capBytes);
            this.mediaCache = (SimpleCache) cacheAndEvictor.getFirst();
            mediaEvictor = (ForwardWindowCacheEvictor) cacheAndEvictor.getSecond();
            cacheCapBytes = capBytes;
            cacheForwardBytes = forwardBytes;
            // Sizes are logged in whole MiB, truncated; for example 262,144,000 bytes logs as
            // 250MB.
            long mb = 1048576;
            long forwardMb = cacheForwardBytes / mb;
            long backMb = backBytes / mb;
            long capMb = cacheCapBytes / mb;
            long carriedOverBytes;
            // Cache space is read while holding the cache's own lock, as logCacheSize does too.
            synchronized (this.mediaCache) {
                carriedOverBytes = this.mediaCache.getCacheSpace();
            }
            Log.i("ExoVideoView",
                    "[cache] mode=disk fwd=" + forwardMb + "MB back=" + backMb + "MB cap=" + capMb + "MB carriedOver="
                    + carriedOverBytes / mb + "MB");
            CacheDataSource.Factory cacheFactory = new CacheDataSource.Factory();
            dataSourceFactory = cacheFactory;
            cacheFactory.setCacheReadDataSourceFactory(new FileDataSource.Factory());
            cacheFactory.setCache(this.mediaCache);
            cacheFactory.setUpstreamDataSourceFactory(this.upstreamFactory);
            // With no write sink the player's reads only use the cache and never add to it, so
            // what is on disk is only what ForwardPreCacher writes.
            cacheFactory.setCacheWriteDataSinkFactory(null);
            // After a cache error, that read bypasses the cache and goes to upstream instead of
            // failing playback.
            cacheFactory.setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        } else {
            Log.i("ExoVideoView", "[cache] mode=memory (no on-disk cache)");
            dataSourceFactory = this.upstreamFactory;
        }
        // Trims its memory on reset and hands out 64 KiB segments.
        DefaultAllocator allocator = new DefaultAllocator(true, 65536);
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(allocator)
                .setBufferDurationsMs(15000, 50000, 2500, 5000).setTargetBufferBytes(144179200).build();
        DefaultRenderersFactory renderersFactory = makeRenderersFactory();
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // Lets files without a seek index seek by assuming a constant bitrate instead of being
        // unseekable.
        extractorsFactory.setConstantBitrateSeekingEnabled(true);
        mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)
                .setLoadErrorHandlingPolicy(new HttpRetryPolicy(DefaultLoadErrorHandlingPolicy.DEFAULT_MIN_LOADABLE_RETRY_COUNT));
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context);
        builder.setRenderersFactory(renderersFactory);
        builder.setMediaSourceFactory(mediaSourceFactory);
        builder.setTrackSelector(trackSelector);
        builder.setLoadControl(loadControl);
        // Only with this arg does the player manage audio focus, pause when output becomes noisy
        // and set a wake mode.
        if (phoneAudioBehaviour) {
            AudioAttributes audioAttributes = new AudioAttributes(3, 0, 1, 1, 0, false, true);
            builder.setAudioAttributes(audioAttributes, true);
            builder.setHandleAudioBecomingNoisy(true);
            builder.setWakeMode(2);
        }
        player = builder.build();
        // Seeks land on the nearest sync frame, which trades exact position for a faster seek.
        SeekParameters seekParameters = SeekParameters.CLOSEST_SYNC;
        player.setSeekParameters(seekParameters);
        player.setVideoSurfaceHolder(surfaceView.getHolder());
        player.addListener(this);
        // Any Throwable while building the session is turned into a failure value, and
        // mediaSession ends up null; playback works the same without a session.
        Object sessionOrFailure;
        try {
            MediaSession.Builder sessionBuilder = new MediaSession.Builder(context, player);
            // Session id carries the view id, so two views get distinct ids.
            String sessionId = "telrivo-" + id;
            sessionBuilder.setId(sessionId);
            sessionOrFailure = sessionBuilder.build();
        } catch (Throwable e) {
            sessionOrFailure = ResultKt.createFailure(e);
        }
        // A failure value becomes null; anything else is the built session.
        mediaSession = (MediaSession) (sessionOrFailure instanceof Result.Failure ? null : sessionOrFailure);
        // Main-thread hang watchdog: ticks once a second on its own thread, posts its check to main,
        // and stores a report when main has not run it for 3 s (again at 10 s, and on recovery).
        HangMonitor hangMonitor = new HangMonitor(DecoderState.INSTANCE, new unnamed.ValueFactory(7),
                task -> main.post((Runnable) task), new unnamed.ValueFactory(8),
                new DispatchAdapter(1, HangReportStore.INSTANCE.getReportStore(context)),
                (hangId, lines) -> {
                    for (Object line : (List) lines) {
                        Log.w(tag, ((DiagLine) line).line);
                    }
                    return kotlin.Unit.INSTANCE;
                });
        hangWatchdog = new Thread(new ClockTask(hangMonitor, 0), "exo-hang-monitor");
        hangWatchdog.setDaemon(true);
        hangWatchdog.start();
        Object rawHdr = args != null ? args.get("hdrPassthrough") : null;
        // Only an explicit true enables tunneling at creation; setTunneling can change it later
        // from Dart.
        if (Intrinsics.areEqual(rawHdr instanceof Boolean ? (Boolean) rawHdr : null, Boolean.TRUE)) {
            setTunneling(true);
        }
        Object rawColor = args != null ? args.get("subtitleColorArgb") : null;
        Number colorNumber = rawColor instanceof Number ? (Number) rawColor : null;
        Integer colorArgb = colorNumber != null ? Integer.valueOf(colorNumber.intValue()) : null;
        Object rawFontSize = args != null ? args.get("subtitleFontSize") : null;
        Number fontSizeNumber = rawFontSize instanceof Number ? (Number) rawFontSize : null;
        Double fontSize = fontSizeNumber != null ? Double.valueOf(fontSizeNumber.doubleValue()) : null;
        Object rawBold = args != null ? args.get("subtitleBold") : null;
        Boolean bold = rawBold instanceof Boolean ? (Boolean) rawBold : null;
        Object rawBackground = args != null ? args.get("subtitleBackgroundArgb") : null;
        Number backgroundNumber = rawBackground instanceof Number ? (Number) rawBackground : null;
        Integer backgroundArgb = backgroundNumber != null ? Integer.valueOf(backgroundNumber.intValue()) : null;
        Object rawOutline = args != null ? args.get("subtitleOutlineArgb") : null;
        Number outlineNumber = rawOutline instanceof Number ? (Number) rawOutline : null;
        // Style args follow the same null-means-default rule as the setSubtitleStyle method call.
        applySubtitleStyle(colorArgb, fontSize, bold, backgroundArgb,
                outlineNumber != null ? Integer.valueOf(outlineNumber.intValue()) : null);
        methodChannel.setMethodCallHandler(this);
        eventChannel.setStreamHandler(this);
        Object rawUrl = args != null ? args.get("url") : null;
        String url = rawUrl instanceof String ? (String) rawUrl : null;
        Object rawStart = args != null ? args.get("start") : null;
        Number startNumber = rawStart instanceof Number ? (Number) rawStart : null;
        double start = startNumber != null ? startNumber.doubleValue() : 0.0;
        List<Map<String, Object>> initialSubs = parseSubs(args != null ? args.get("subtitles") : null);
        // An empty or missing url leaves the player idle until Dart calls open.
        if (url != null && url.length() != 0) {
            // start arrives in seconds; 12.5 becomes 12,500 ms, with any fraction of a ms
            // truncated.
            long startMs = (long) (start * 1000);
            Object rawCacheKey = args != null ? args.get("cacheKey") : null;
            openUrl(url, startMs, initialSubs, rawCacheKey instanceof String ? (String) rawCacheKey : null);
        }
        // First tick after 500 ms; it then re-posts itself.
        main.postDelayed(progressTick, 500L);
    }

    /**
     * Rebuilds the current item with the new subtitle configs appended to the existing ones and
     * sets it again at the current position, because a prepared item's subtitle list is not
     * changed in place. Setting the item again replaces the whole playlist, so the queued next
     * item and the boundary pause are cleared first. Does nothing without a current item or when
     * no entry has a usable url.
     */
    private final void addSubtitles(List<? extends Map<String, ? extends Object>> subs) {
        List emptyList = CollectionsKt.emptyList();
        MediaItem item = this.player.getCurrentMediaItem();
        if (item != null) {
            List added = subtitleConfigs(subs);
            if (!added.isEmpty()) {
                MediaItem.LocalConfiguration localConfig = item.localConfiguration;
                Collection existing = localConfig != null ? localConfig.subtitleConfigurations : null;
                Collection current = existing == null ? emptyList : existing;
                MediaItem.Builder itemBuilder = item.buildUpon();
                itemBuilder.setSubtitleConfigurations(ImmutableList.copyOf(CollectionsKt.plus(current, added)));
                MediaItem updated = itemBuilder.build();
                // Position is read before setMediaItem, which would otherwise reset it;
                // lastPositionMs takes the same value for audio recovery.
                long pos = this.player.getCurrentPosition();
                Log.i(tag, "addSubtitles +" + added.size() + " at " + pos + "ms");
                queuedNextUrl = null;
                queuedNextSubUrls = emptyList;
                queuedNextCacheKey = null;
                this.player.setPauseAtEndOfMediaItems(false);
                this.player.setPreloadConfiguration(PreloadConfiguration.DEFAULT);
                pausedAtItemBoundary = false;
                lastPositionMs = pos;
                this.player.setMediaItem(updated, pos);
                this.player.prepare();
                sendState();
            }
        }
    }

    /**
     * Keeps only String to String entries and ignores the rest; a missing or non-map value sets
     * empty headers, which also removes the headers of a previous open. Only header names are
     * logged, never values.
     */
    private final void applyHttpHeaders(Object raw) {
        Map rawMap = raw instanceof Map ? (Map) raw : null;
        Map headers;
        Iterable entries;
        if (rawMap != null && (entries = rawMap.entrySet()) != null) {
            ArrayList pairs = new ArrayList<>();
            for (Map.Entry entry : (Iterable<Map.Entry>) entries) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                Pair pair;
                if (key instanceof String && value instanceof String) {
                    pair = new Pair(key, value);
                } else {
                    pair = null;
                }
                if (pair != null) {
                    pairs.add(pair);
                }
            }
            headers = MapsKt.toMap(pairs);
        } else {
            headers = null;
        }
        if (headers == null) {
            headers = MapsKt.emptyMap();
        }
        httpFactory.setDefaultRequestProperties(headers);
        if (!headers.isEmpty()) {
            Log.i(tag, "open httpHeaders=" + headers.keySet());
        }
    }

    /**
     * Null arguments fall back to fixed defaults; an outline color switches the edge type to
     * outline with that color, else no edge, and only an explicit true gives the bold typeface.
     * fontSize is in sp and converted with the view's display metrics, so at density 2 and font
     * scale 1 a size of 20 gives 40 px; a null size leaves the current text size.
     */
    private final void applySubtitleStyle(Integer colorArgb, Double fontSize, Boolean bold, Integer backgroundArgb,
            Integer outlineArgb) {
        this.subtitleView.setStyle(new CaptionStyleCompat(colorArgb != null ? colorArgb.intValue() : -1,
                backgroundArgb != null ? backgroundArgb.intValue() : -16777216, 0, outlineArgb != null ? CaptionStyleCompat.EDGE_TYPE_OUTLINE : CaptionStyleCompat.EDGE_TYPE_NONE,
                outlineArgb != null ? outlineArgb.intValue() : -1,
                Intrinsics.areEqual(bold, Boolean.TRUE) ? Typeface.DEFAULT_BOLD : null));
        if (fontSize != null) {
            double size = fontSize.doubleValue();
            SubtitleView subtitleView = this.subtitleView;
            Context viewContext = subtitleView.getContext();
            float textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) size,
                    (viewContext == null ? Resources.getSystem() : viewContext.getResources()).getDisplayMetrics());
            subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        }
    }

    /**
     * Short codec name for the tracks list: listed MIME types map to fixed names, then
     * Format.codecs is used, then the part of the MIME type after '/', or the whole type when it
     * has no '/'. It also runs for subtitle tracks, so "application/x-subrip" with no codecs gives
     * "x-subrip"; a format with neither field gives null.
     */
    private final String audioCodec(Format format) {
        String mimeType = format.sampleMimeType;
        if (mimeType != null) {
            switch (mimeType) {
                case "audio/eac3-joc":
                    return "eac3";
                case "audio/vnd.dts.hd;profile=lbr":
                    return "dts";
                case "audio/vnd.dts":
                    return "dts";
                case "audio/mpeg-L2":
                    return "mp3";
                case "audio/mp4a-latm":
                    return "aac";
                case "audio/ac3":
                    return "ac3";
                case "audio/ac4":
                    return "ac4";
                case "audio/raw":
                    return "pcm";
                case "audio/eac3":
                    return "eac3";
                case "audio/flac":
                    return "flac";
                case "audio/mpeg":
                    return "mp3";
                case "audio/opus":
                    return "opus";
                case "audio/vnd.dts.hd":
                    return "dts";
                case "audio/true-hd":
                    return "truehd";
                default:
                    break;
            }
        }
        String codecs = format.codecs;
        if (codecs == null) {
            String sampleMime = format.sampleMimeType;
            if (sampleMime != null) {
                return StringsKt.substringAfter(sampleMime, '/', sampleMime);
            }
            return null;
        }
        return codecs;
    }

    /**
     * Builds a single-track override for every audio track, keyed "groupIndex:trackIndex" with
     * groupIndex counting audio groups only, the same ids trackMaps sends to Dart. An empty result
     * leaves the previous map in place.
     */
    private final void cacheAudioOverrides() {
        Map overrides = new LinkedHashMap<>();
        UnmodifiableListIterator groups = player.getCurrentTracks().getGroups().listIterator(0);
        int groupIndex = 0;
        while (groups.hasNext()) {
            Tracks.Group group = (Tracks.Group) groups.next();
            if (group.getType() == C.TRACK_TYPE_AUDIO) {
                int length = group.length;
                for (int trackIndex = 0; trackIndex < length; trackIndex++) {
                    overrides.put(groupIndex + ":" + trackIndex, new TrackSelectionOverride(group.getMediaTrackGroup(), ImmutableList.of(trackIndex)));
                }
                groupIndex++;
            }
        }
        if (!overrides.isEmpty()) {
            audioOverrides = overrides;
        }
    }

    /**
     * Copies the surface into bitmap with PixelCopy; onResult gets the PixelCopy status on handler's
     * thread. An invalid surface throws IllegalArgumentException to the caller.
     */
    public static final kotlin.Unit captureSurfaceFrame(Surface surface, Handler handler, Bitmap bitmap,
            kotlin.jvm.functions.Function1 onResult) {
        PixelCopy.request(surface, bitmap, copyResult -> onResult.invoke(copyResult), handler);
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Replies null unless the view is not released, has a non-zero size and a valid surface. Width
     * is the smaller of the view width and maxWidth (at least 1) and height keeps the ratio, at
     * least 1: a 1920×1080 surface with maxWidth 640 gives a 640×360 bitmap. On the copy path the
     * reply comes later from onFrameCopied or replyWithJpeg, so result is answered once on every
     * path.
     */
    private final void captureFrame(int maxWidth, MethodChannel.Result result) {
        int width = surfaceView.getWidth();
        int height = surfaceView.getHeight();
        if (!released && width > 0 && height > 0 && surfaceView.getHolder().getSurface().isValid()) {
            int targetWidth = Math.min(width, maxWidth < 1 ? 1 : maxWidth);
            Bitmap bitmap = Bitmap.createBitmap(targetWidth,
                    Math.max(1, Math.round((float) height * targetWidth / width)), Bitmap.Config.ARGB_8888);
            try {
                // The copy result is delivered on the main handler, where onFrameCopied then runs.
                PixelCopy.request(surfaceView, bitmap,
                        copyResult -> onFrameCopied(this, bitmap, result, copyResult), main);
                return;
            } catch (IllegalArgumentException e) {
                Log.i(tag, "captureFrame: surface invalid (" + e.getMessage() + ")");
                // The bitmap never reaches a callback on this path, so it is freed here before
                // replying.
                bitmap.recycle();
                result.success(null);
                return;
            }
        }
        result.success(null);
    }

    /**
     * Any status other than success frees the bitmap and replies null.
     */
    private static final void onFrameCopied(ExoVideoPlatformView view, Bitmap bitmap, MethodChannel.Result result,
            int copyResult) {
        if (copyResult != PixelCopy.SUCCESS) {
            Log.i(view.tag, "captureFrame: PixelCopy failed (" + copyResult + ")");
            bitmap.recycle();
            result.success(null);
            return;
        }
        // JPEG encoding happens off the main thread
        new Thread(() -> encodeFrame(bitmap, view, result), "exo-frame-capture").start();
    }

    /**
     * Compresses at JPEG quality 85, frees the bitmap as soon as the bytes exist, then posts the
     * reply back to main, where Flutter expects results to be answered.
     */
    private static final void encodeFrame(Bitmap bitmap, ExoVideoPlatformView view,
            MethodChannel.Result result) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        bitmap.recycle();
        view.main.post(() -> replyWithJpeg(result, compressed, stream));
    }

    private static final void replyWithJpeg(MethodChannel.Result result, boolean compressed,
            ByteArrayOutputStream stream) {
        result.success(compressed ? stream.toByteArray() : null);
    }

    /**
     * Returns the id of the first track that isTrackSelected, or null when there is none.
     */
    private final String currentTrackId(int trackType) {
        UnmodifiableListIterator groups = player.getCurrentTracks().getGroups().listIterator(0);
        int groupIndex = 0;
        while (groups.hasNext()) {
            Tracks.Group group = (Tracks.Group) groups.next();
            if (group.getType() == trackType) {
                int length = group.length;
                for (int trackIndex = 0; trackIndex < length; trackIndex++) {
                    if (group.isTrackSelected(trackIndex)) {
                        return groupIndex + ":" + trackIndex;
                    }
                }
                groupIndex++;
            }
        }
        return null;
    }

    // Stereo downmix matrices for 7 and 8 channel input; other layouts use the default mapping.
    private final ChannelMixingAudioProcessor downmixProcessor() {
        float[] eightChannelMatrix = {1.0F, 0.0F, 0.0F, 1.0F, 0.7071F, 0.7071F, 0.0F, 0.0F, 0.7071F, 0.0F, 0.0F,
                0.7071F, 0.7071F, 0.0F, 0.0F, 0.7071F};
        float[] sevenChannelMatrix = {1.0F, 0.0F, 0.0F, 1.0F, 0.7071F, 0.7071F, 0.0F, 0.0F, 0.7071F, 0.0F, 0.0F,
                0.7071F, 0.5F, 0.5F};
        // The processor applies the matrix whose input count matches the incoming audio, so with
        // one registered for each count from 1 to 8 those layouts come out as mono or stereo.
        ChannelMixingAudioProcessor processor = new ChannelMixingAudioProcessor();
        ChannelMixingMatrix mono = ChannelMixingMatrix.create(1, 1);
        processor.putChannelMixingMatrix(mono);
        ChannelMixingMatrix stereo = ChannelMixingMatrix.create(2, 2);
        processor.putChannelMixingMatrix(stereo);
        // 3 to 6 inputs use the coefficients built into ChannelMixingMatrix.create.
        for (int channels = 3; channels < 7; channels++) {
            ChannelMixingMatrix matrix = ChannelMixingMatrix.create(channels, 2);
            processor.putChannelMixingMatrix(matrix);
        }
        // Explicit arrays need inputs × outputs values: 7 × 2 = 14 here and 8 × 2 = 16 below.
        ChannelMixingMatrix sevenChannels = new ChannelMixingMatrix(7, 2, sevenChannelMatrix);
        processor.putChannelMixingMatrix(sevenChannels);
        ChannelMixingMatrix eightChannels = new ChannelMixingMatrix(8, 2, eightChannelMatrix);
        processor.putChannelMixingMatrix(eightChannels);
        return processor;
    }

    /**
     * Callable from any thread: it takes the sink as it is now and posts delivery to main, where
     * deliverEvent checks released again, so an event queued just before release is dropped.
     */
    private final void emit(Map<String, ? extends Object> event) {
        if (!released) {
            EventChannel.EventSink eventSink = this.eventSink;
            if (eventSink != null) {
                main.post(() -> deliverEvent(this, eventSink, event));
            }
        }
    }

    private static final void deliverEvent(ExoVideoPlatformView view, EventChannel.EventSink eventSink, Map event) {
        if (!view.released) {
            eventSink.success(event);
        }
    }

    /**
     * True only for the three listed error codes when the failure came from a renderer whose
     * format has an audio MIME type; any other error, including video decoder failures, goes on to
     * the finish path in onPlayerError.
     */
    private final boolean isAudioDecoderError(PlaybackException error) {
        int errorCode = error.errorCode;
        if (errorCode == 4001 || errorCode == 4002 || errorCode == 4005) {
            ExoPlaybackException playbackException;
            if (error instanceof ExoPlaybackException) {
                playbackException = (ExoPlaybackException) error;
            } else {
                playbackException = null;
            }
            if (playbackException != null && playbackException.type == ExoPlaybackException.TYPE_RENDERER) {
                Format rendererFormat = playbackException.rendererFormat;
                if (MimeTypes.isAudio(rendererFormat != null ? rendererFormat.sampleMimeType : null)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Flags the three bitmap subtitle MIME types so Dart can tell image subtitles from text ones;
     * any other or null type gives false.
     */
    private final boolean isImageSubtitle(String mimeType) {
        if (mimeType != null) {
            switch (mimeType) {
                case "application/dvbsubs":
                case "application/pgs":
                case "application/vobsub":
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Maps an encoded audio MIME type to its preference key and returns true unless that key is
     * explicitly true in passthroughPrefs; types outside the table and a null type return false.
     * With {"ac3": true}, "audio/ac3" gives false and "audio/eac3" gives true. "audio/vnd.dts.hd"
     * uses its own key while the lbr profile shares "dts".
     */
    final boolean isPassthroughDisabled(Format format) {
        String mimeType = format.sampleMimeType;
        if (mimeType != null) {
            String prefKey;
            switch (mimeType) {
                case "audio/eac3-joc":
                    prefKey = "eac3";
                    break;
                case "audio/vnd.dts.hd;profile=lbr":
                    prefKey = "dts";
                    break;
                case "audio/vnd.dts":
                    prefKey = "dts";
                    break;
                case "audio/ac3":
                    prefKey = "ac3";
                    break;
                case "audio/eac3":
                    prefKey = "eac3";
                    break;
                case "audio/vnd.dts.hd":
                    prefKey = "dtsHd";
                    break;
                case "audio/true-hd":
                    prefKey = "trueHd";
                    break;
                default:
                    return false;
            }
            Boolean enabled = passthroughPrefs.get(prefKey);
            return !(enabled != null ? enabled.booleanValue() : false);
        }
        return false;
    }

    /**
     * Accepts urls that start with "http" in any case and whose path, with the query cut off and
     * lowercased, does not end in .m3u8 or .mpd. A path ending in ".MKV" followed by a query
     * passes; one ending in ".m3u8" before the query does not. Gates both forward precaching and
     * preloadNext.
     */
    private final boolean isPrecacheable(String url) {
        if (StringsKt.startsWith(url, "http", true)) {
            String path = StringsKt.substringBefore(url, '?', url).toLowerCase(Locale.ROOT);
            if (!StringsKt.endsWith(path, ".m3u8", false) && !StringsKt.endsWith(path, ".mpd", false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Thread factory for janitor, naming the thread and marking it daemon.
     */
    static final Thread createThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "exo-cache-janitor");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Called at each open: schedules removal of every key in the shared cache except the one being
     * opened, so disk use tends toward a single file. When this view has no disk cache, keepKey is
     * null and every key is scheduled. Keys are copied under the cache lock first, so the
     * janitor's removals can't change the set while it is being walked.
     */
    private final void keepOnlyCacheOf(String openKey) {
        SimpleCache cache = Companion.sharedCacheOrNull();
        if (cache != null) {
            String keepKey = mediaCache == null ? null : openKey;
            Iterable keys;
            synchronized (cache) {
                keys = new HashSet<>(cache.getKeys());
            }
            ArrayList victims = new ArrayList<>();
            for (Object key : keys) {
                if (!Intrinsics.areEqual((String) key, keepKey)) {
                    victims.add(key);
                }
            }
            if (!victims.isEmpty()) {
                Log.i(tag, "[cache] open \u2192 dropped " + victims.size() + " other key(s)");
                Companion.dropKeysInBackground(cache, victims);
            }
            if (keepKey != null) {
                // A length of -1 counts every cached byte of the key from offset 0 to its end; the
                // MiB figure is truncated, so under 1 MiB logs nothing.
                long reusedMb = cache.getCachedBytes(keepKey, 0L, -1L) / 1048576;
                if (reusedMb > 0L) {
                    Log.i(tag, "[cache] reuse " + reusedMb + "MB of this file");
                }
            }
        }
    }

    /**
     * Runs every 5 s and only with a disk cache. With a precacher and a known length it also logs
     * the contiguous cached run ahead of the play byte, turned into time as duration × ahead ÷
     * length: 400 MB ahead in a 4,000 MB, 7,200 s file is 720 s. Otherwise it logs only disk use
     * against the cap.
     */
    private final void logCacheSize() {
        SimpleCache mediaCache = this.mediaCache;
        if (mediaCache == null) {
            return;
        }
        long usedBytes;
        synchronized (mediaCache) {
            usedBytes = mediaCache.getCacheSpace();
        }
        long mb = 1048576;
        long usedMb = usedBytes / mb;
        long capMb = cacheCapBytes / mb;
        if (precacher != null) {
            long contentLengthBytes = this.contentLengthBytes;
            long aheadMs = 0L;
            if (contentLengthBytes > 0L && this.currentKey.length() > 0) {
                String currentKey = this.currentKey;
                // getCachedLength returns a negative value when the play byte itself is not
                // cached, which is counted as nothing ahead.
                long aheadBytes = mediaCache.getCachedLength(currentKey, playByteSnapshot, cacheForwardBytes);
                if (aheadBytes < 0L) {
                    aheadBytes = 0L;
                }
                // The volatile length is read again here and only divided by while positive.
                if (this.contentLengthBytes > 0L) {
                    aheadMs = durationMsSnapshot * aheadBytes / this.contentLengthBytes;
                }
                long playByteMb = playByteSnapshot / mb;
                long aheadMb = aheadBytes / mb;
                long cacheBarMs = lastPositionMs + aheadMs;
                long msPerSecond = 1000;
                Log.i(tag,
                        "[precache] playByte=" + playByteMb + "MB frontier=+" + aheadMb + "MB ahead, disk used="
                        + usedMb + "MB / cap=" + capMb + "MB | cacheBar\u2192" + cacheBarMs / msPerSecond + "s (pos="
                        + lastPositionMs / msPerSecond + "s +" + aheadMs / msPerSecond + "s)");
                return;
            }
        }
        Log.i(this.tag, "[cache] disk used=" + usedMb + "MB / cap=" + capMb + "MB");
    }

    /**
     * Returns a renderers factory that swaps the stock MediaCodec audio renderer for a
     * PassthroughAwareAudioRenderer and sends all audio through a sink holding the downmix
     * processor. Decoder fallback lets a codec that fails to start give way to another decoder,
     * and EXTENSION_RENDERER_MODE_ON adds any bundled extension renderers after the core renderers
     * of the same type.
     */
    private final DefaultRenderersFactory makeRenderersFactory() {
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context) {
            @Override
            public void buildAudioRenderers(Context context, int extensionRendererMode,
                    MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, AudioSink audioSink,
                    Handler eventHandler, AudioRendererEventListener eventListener, ArrayList<Renderer> out) {
                super.buildAudioRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback,
                        audioSink, eventHandler, eventListener, out);
                int size = out.size();
                int audioIndex = 0;
                int position = 0;
                // audioIndex ends at the position of the first MediaCodecAudioRenderer in out, or at -1 when there is
                // none, which leaves the list unchanged.
                while (true) {
                    if (position >= size) {
                        audioIndex = -1;
                        break;
                    }
                    Renderer renderer = out.get(position);
                    position++;
                    if (renderer instanceof MediaCodecAudioRenderer) {
                        break;
                    }
                    audioIndex++;
                }
                // Swap the default audio renderer for the passthrough-aware one
                if (audioIndex >= 0) {
                    // Replaced at the same index, so renderer priority is unchanged; the new
                    // renderer gets the same selector, fallback flag, handler, listener and sink,
                    // plus this view.
                    out.set(audioIndex,
                            new PassthroughAwareAudioRenderer(context,
                            mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, audioSink,
                            ExoVideoPlatformView.this));
                }
            }

            @Override
            public AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                    boolean enableAudioTrackPlaybackParams) {
                // The sink returned here is the one passed to buildAudioRenderers as audioSink, so
                // each sink built gets its own fresh downmix processor.
                DefaultAudioSink.Builder sinkBuilder = new DefaultAudioSink.Builder(context);
                AudioProcessor[] processors = {ExoVideoPlatformView.this.downmixProcessor()};
                sinkBuilder.setAudioProcessors(processors);
                sinkBuilder.setEnableFloatOutput(enableFloatOutput);
                sinkBuilder.setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams);
                return sinkBuilder.build();
            }
        }.setEnableDecoderFallback(true).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        return renderersFactory;
    }

    /**
     * Returns true when it re-emitted finish because playback sits at an item boundary with a next
     * item queued; play and playOrPause then leave playWhenReady alone, so the player stays
     * stopped until Dart opens the queued item.
     */
    private final boolean maybeRefireBoundaryFinish() {
        if (pausedAtItemBoundary && queuedNextUrl != null) {
            Log.i(tag, "[preload] resume at item boundary \u2192 re-emit finish");
            emit(MapsKt.mapOf(new Pair("type", "finish"), new Pair("error", null)));
            return true;
        }
        return false;
    }

    /**
     * Lower-cased format or extension name to subtitle MIME type: "SRT" gives
     * "application/x-subrip", and "dfxp" and "ttml" break out to the TTML type. Anything else, and
     * null, gives null, so subtitleConfigs can try the url's extension next.
     */
    private final String mimeFromFormat(String format) {
        String lower;
        if (format != null) {
            lower = format.toLowerCase(Locale.ROOT);
        } else {
            lower = null;
        }
        if (lower != null) {
            switch (lower) {
                case "pgssub":
                    return "application/pgs";
                case "subrip":
                    return "application/x-subrip";
                case "webvtt":
                    return "text/vtt";
                case "ass":
                    return "text/x-ssa";
                case "pgs":
                    return "application/pgs";
                case "srt":
                    return "application/x-subrip";
                case "ssa":
                    return "text/x-ssa";
                case "sup":
                    return "application/pgs";
                case "vtt":
                    return "text/vtt";
                case "dfxp":
                    break;
                case "ttml":
                    break;
                default:
                    return null;
            }
            return "application/ttml+xml";
        }
        return null;
    }

    /**
     * Cold open: clears any queued item, boundary pause and failed audio ids, replaces the
     * playlist with one item at startMs and starts playing. The custom cache key, when given, is
     * the key the player's cache reads use, and startForwardPrecache writes under the same key (or
     * under the url when it is null), so both sides find the same entries.
     */
    private final void openUrl(String url, long startMs, List<? extends Map<String, ? extends Object>> subs,
            String cacheKey) {
        Log.i(tag, "open url=" + url + " startMs=" + startMs + " subs=" + subs.size());
        List noSubUrls = CollectionsKt.emptyList();
        queuedNextUrl = null;
        queuedNextSubUrls = noSubUrls;
        queuedNextStartMs = 0L;
        queuedNextCacheKey = null;
        this.player.setPauseAtEndOfMediaItems(false);
        this.player.setPreloadConfiguration(PreloadConfiguration.DEFAULT);
        pausedAtItemBoundary = false;
        failedAudioIds.clear();
        this.lastPositionMs = startMs;
        Uri uri = Uri.parse(url);
        // Subtitle entries with no usable url are left out, so the item may carry fewer configs
        // than subs has entries.
        ImmutableList subtitleList = ImmutableList.copyOf(subtitleConfigs(subs));
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setCustomCacheKey(cacheKey)
                .setSubtitleConfigurations(subtitleList).build();
        this.player.setMediaItem(mediaItem, startMs);
        this.player.prepare();
        this.player.setPlayWhenReady(true);
        // Stays false until onRenderedFirstFrame reports the first frame of this item.
        viewReady = false;
        // Runs after prepare so the player and the precacher fetch the same file under the same
        // key.
        startForwardPrecache(url, cacheKey);
        sendState();
    }

    /**
     * Parses "group:track", where group counts only groups of trackType, and replaces the override
     * for that type with one selecting that track, re-enabling the type in case it was turned off.
     * "1:0" picks the first track of the second group of that type. A malformed id or a group not
     * in the current tracks changes nothing and sends no tracks event.
     */
    private final void overrideTrack(int trackType, String id) {
        int sep = StringsKt.indexOf(id, ':', 0, false);
        if (sep >= 0) {
            String groupPart = id.substring(0, sep);
            Integer groupNumber = StringsKt.toIntOrNull(groupPart);
            if (groupNumber != null) {
                int wantedGroup = groupNumber;
                String trackPart = id.substring(sep + 1);
                Integer trackNumber = StringsKt.toIntOrNull(trackPart);
                if (trackNumber != null) {
                    UnmodifiableListIterator groups = player.getCurrentTracks().getGroups().listIterator(0);
                    int groupIndex = 0;
                    while (groups.hasNext()) {
                        Tracks.Group group = (Tracks.Group) groups.next();
                        if (group.getType() == trackType) {
                            if (groupIndex == wantedGroup) {
                                DefaultTrackSelector trackSelector = this.trackSelector;
                                DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
                                DefaultTrackSelector.Parameters.Builder parametersBuilder = parameters.buildUpon();
                                parametersBuilder.setTrackTypeDisabled(trackType, false);
                                parametersBuilder.setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), ImmutableList.of(trackNumber)));
                                trackSelector.setParameters(parametersBuilder.build());
                                sendTracks();
                                return;
                            }
                            groupIndex++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps only the Map entries of a list; a non-list or null gives an empty list.
     */
    private final List<Map<String, Object>> parseSubs(Object raw) {
        List rawList = raw instanceof List ? (List) raw : null;
        if (rawList == null) {
            List emptyList = CollectionsKt.emptyList();
            return emptyList;
        }
        ArrayList<Map<String, Object>> subs = new ArrayList<>();
        for (Object item : rawList) {
            Map sub = item instanceof Map ? (Map) item : null;
            if (sub != null) {
                subs.add(sub);
            }
        }
        return subs;
    }

    /**
     * Gives a hint text only for the three listed error codes, when the current audio format is
     * one of the listed encoded formats and its passthrough preference is on; any other case gives
     * null, and onPlayerError then falls back to the error's own message.
     */
    private final String passthroughStallMessage(PlaybackException error) {
        int errorCode = error.errorCode;
        if (errorCode != 1003 && errorCode != 5001 && errorCode != 5002) {
            return null;
        }
        Format audioFormat = this.player.getAudioFormat();
        if (audioFormat == null) {
            return null;
        }
        if (isPassthroughDisabled(audioFormat)) {
            return null;
        }
        String mimeType = audioFormat.sampleMimeType;
        if (mimeType != null) {
            String formatName;
            switch (mimeType) {
                case "audio/eac3-joc":
                    formatName = "Dolby Digital Plus (E-AC-3)";
                    break;
                case "audio/vnd.dts.hd;profile=lbr":
                    formatName = "DTS";
                    break;
                case "audio/vnd.dts":
                    formatName = "DTS";
                    break;
                case "audio/ac3":
                    formatName = "Dolby Digital (AC-3)";
                    break;
                case "audio/eac3":
                    formatName = "Dolby Digital Plus (E-AC-3)";
                    break;
                case "audio/vnd.dts.hd":
                    formatName = "DTS-HD";
                    break;
                case "audio/true-hd":
                    formatName = "Dolby TrueHD";
                    break;
                default:
                    return null;
            }
            return formatName.concat(" audio passthrough looks unsupported on this device \u2014 turn it off in Settings \u203a Playback \u203a Audio Passthrough.");
        }
        return null;
    }

    /**
     * Marks the selected audio track as failed and switches to the first id in audioOverrides not
     * yet failed, in track order; with tracks 0:0, 0:1 and 1:0, a failure on 0:0 picks 0:1, then
     * 1:0, then none. With none left it clears every override, subtitle ones included, and
     * disables audio so video goes on. Always returns true, so each audio decoder error stops here
     * and is never reported to Dart.
     */
    private final boolean recoverFromAudioFailure() {
        String failing = currentTrackId(C.TRACK_TYPE_AUDIO);
        // Null when no audio track is selected; nothing is marked then, and the first candidate is
        // tried.
        if (failing != null) {
            failedAudioIds.add(failing);
        }
        String fallback = null;
        for (String candidate : this.audioOverrides.keySet()) {
            if (!failedAudioIds.contains(candidate)) {
                fallback = candidate;
                break;
            }
        }
        DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
        DefaultTrackSelector.Parameters.Builder parametersBuilder = parameters.buildUpon();
        if (fallback != null) {
            Log.w(tag, "audio decoder failed; falling back to audio track ".concat(fallback));
            parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false);
            Map<String, TrackSelectionOverride> audioOverrides = this.audioOverrides;
            TrackSelectionOverride override = audioOverrides.get(fallback);
            // A null override only counts as missing when the key is absent; fallback came from
            // keySet, so it is present.
            if (override == null && !audioOverrides.containsKey(fallback)) {
                throw new NoSuchElementException("Key " + fallback + " is missing in the map.");
            }
            parametersBuilder.setOverrideForType(override);
        } else {
            Log.w(tag, "no playable audio track; continuing with video only");
            parametersBuilder.clearOverrides();
            parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true);
        }
        trackSelector.setParameters(parametersBuilder.build());
        // The error left the player idle, so it must seek back and prepare again; lastPositionMs
        // can be up to one tick, 500 ms, old.
        this.player.seekTo(this.lastPositionMs);
        this.player.prepare();
        this.player.setPlayWhenReady(true);
        return true;
    }

    /**
     * Runs once: both the Dart dispose call and PlatformView.dispose land here, and the second
     * call finds released set. Setting released first makes emit and queued deliverEvent calls
     * drop anything raised during teardown. The precacher is stopped before the player is
     * released, and the listener is removed first, so no player callback reaches this view
     * afterwards.
     */
    private final void release() {
        if (!released) {
            released = true;
            hangWatchdog.interrupt();
            ForwardPreCacher precacher = this.precacher;
            if (precacher != null) {
                precacher.shutdown();
            }
            this.precacher = null;
            container.setKeepScreenOn(false);
            main.removeCallbacks(progressTick);
            methodChannel.setMethodCallHandler(null);
            eventChannel.setStreamHandler(null);
            eventSink = null;
            this.player.removeListener(this);
            try {
                MediaSession mediaSession = this.mediaSession;
                if (mediaSession != null) {
                    try {
                        mediaSession.release();
                    } catch (Exception e) {
                        // the session is gone either way
                    }
                }
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
            this.mediaSession = null;
            // Player teardown
            this.player.release();
            // Drop what this view wrote, except a complete entry of the latest open that may be reopened
            SimpleCache mediaCache = this.mediaCache;
            if (mediaCache != null) {
                String keepKey = this.currentKey;
                // The current key is kept only if it came from Dart, its length and duration are
                // known, and no open in any view followed this one; if another file is opened
                // after this one, openNumber is stale and all this view's keys are dropped.
                if (!currentKeyFromDart || keepKey.length() == 0 || contentLengthBytes <= 0L
                        || durationMsSnapshot <= 0L || !Companion.isLatestOpen(openNumber)) {
                    keepKey = null;
                }
                ArrayList victims = new ArrayList<>();
                for (String key : this.writtenKeys) {
                    if (!Intrinsics.areEqual(key, keepKey)) {
                        victims.add(key);
                    }
                }
                // An empty list returns at once; otherwise removal happens later on the janitor
                // thread.
                Companion.dropKeysInBackground(mediaCache, victims);
                if (keepKey != null) {
                    // Counts the kept file's cached bytes from offset 0 up to its full length,
                    // only for the log line.
                    long keptBytes = mediaCache.getCachedBytes(keepKey, 0L, contentLengthBytes);
                    if (keptBytes > 0L) {
                        Log.i(tag, "[cache] keep " + keptBytes / 1048576 + "MB for a return to the same file");
                    }
                }
            }
        }
    }

    /**
     * "__off__" disables the text track type; any other id goes to overrideTrack, which also
     * enables text again.
     */
    private final void selectSubtitle(String id) {
        if (Intrinsics.areEqual(id, "__off__")) {
            DefaultTrackSelector trackSelector = this.trackSelector;
            DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
            DefaultTrackSelector.Parameters.Builder parametersBuilder = parameters.buildUpon();
            parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
            trackSelector.setParameters(parametersBuilder.build());
            sendTracks();
            return;
        }
        overrideTrack(C.TRACK_TYPE_TEXT, id);
    }

    /**
     * Bytes per second since the previous sample: 3,000,000 new bytes over 1,000 ms gives
     * 3,000,000. The first call only records a baseline, and a zero elapsed time skips the event
     * but still moves the baseline.
     */
    private final void sendNetSpeed() {
        long now = SystemClock.elapsedRealtime();
        long bytes = networkBytes.get();
        long netSampleAtMs = this.netSampleAtMs;
        long elapsedMs = now - netSampleAtMs;
        if (netSampleAtMs > 0L && elapsedMs > 0L) {
            long bytesPerSecond = (bytes - netSampleBytes) * 1000L / elapsedMs;
            emit(MapsKt.mapOf(new Pair("type", "netSpeed"), new Pair("bytesPerSecond", bytesPerSecond)));
        }
        netSampleBytes = bytes;
        this.netSampleAtMs = now;
    }

    /**
     * Emits position and duration in seconds, total 0 when the duration is unknown, then refreshes
     * the cache snapshots before computing playable. Playable is the larger of the player's
     * buffered position and the position plus the contiguous cached run ahead of the play byte
     * turned into time: at 600 s with 100 MB cached ahead in a 2,000 MB, 3,600 s file that is 600
     * + 180 = 780 s.
     */
    private final void sendProgress() {
        long pos = player.getCurrentPosition();
        // A negative position is reported as 0.
        if (pos < 0L) {
            pos = 0L;
        }
        lastPositionMs = pos;
        long duration = player.getDuration();
        double total = duration != C.TIME_UNSET && duration >= 0L ? duration / 1000.0 : 0.0;
        emit(MapsKt.mapOf(new Pair("type", "progress"), new Pair("current", pos / 1000.0),
                new Pair("total", total)));
        updateCacheSnapshots(pos, duration);
        long playable = player.getBufferedPosition();
        if (playable < 0L) {
            playable = 0L;
        }
        SimpleCache mediaCache = this.mediaCache;
        // The cached-run estimate needs a disk cache, a key, and a known length and duration,
        // since it divides by the length.
        if (mediaCache != null && this.currentKey.length() > 0 && contentLengthBytes > 0L && durationMsSnapshot > 0L) {
            String currentKey = this.currentKey;
            long aheadBytes = mediaCache.getCachedLength(currentKey, playByteSnapshot, cacheForwardBytes);
            playable = Math.max(playable,
                    (aheadBytes >= 0L ? aheadBytes : 0L) * durationMsSnapshot / contentLengthBytes + pos);
        }
        emit(MapsKt.mapOf(new Pair("type", "buffer"), new Pair("playable", playable / 1000.0)));
    }

    /**
     * Carries the text state, playWhenReady and whether the first frame has rendered.
     */
    private final void sendState() {
        emit(MapsKt.mapOf(new Pair("type", "state"), new Pair("state", stateString()),
                new Pair("playing", player.getPlayWhenReady()), new Pair("viewReady", viewReady)));
    }

    /**
     * Refreshes audioOverrides before listing tracks, so audio recovery uses the same ids Dart has
     * just been sent.
     */
    private final void sendTracks() {
        cacheAudioOverrides();
        emit(MapsKt.mapOf(new Pair("type", "tracks"), new Pair("audio", trackMaps(C.TRACK_TYPE_AUDIO)),
                new Pair("subtitle", trackMaps(C.TRACK_TYPE_TEXT)), new Pair("currentAudioId", currentTrackId(C.TRACK_TYPE_AUDIO)),
                new Pair("currentSubtitleId", currentTrackId(C.TRACK_TYPE_TEXT))));
    }

    /**
     * Tunneling is switched through the track selection parameters; any exception is logged and
     * not thrown, so callers go on either way.
     */
    private final void setTunneling(boolean enable) {
        try {
            DefaultTrackSelector trackSelector = this.trackSelector;
            DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
            DefaultTrackSelector.Parameters.Builder parametersBuilder = parameters.buildUpon();
            parametersBuilder.setTunnelingEnabled(enable);
            trackSelector.setParameters(parametersBuilder.build());
            Log.i(tag, "tunneling set to " + enable);
        } catch (Exception e) {
            Log.e(tag, "setTunneling(" + enable + ") failed", e);
        }
    }

    /**
     * Stops the previous precacher, registers the open globally, schedules removal of other keys,
     * resets length and play-byte state for the new key, and starts a new precacher only with a
     * disk cache, a positive forward window and a precacheable url. noteOpen runs before
     * keepOnlyCacheOf, so the openedAt recorded for this drop already counts this open, and only
     * later opens can spare a key from it.
     */
    private final void startForwardPrecache(String url, String cacheKey) {
        ForwardPreCacher precacher = this.precacher;
        if (precacher != null) {
            precacher.shutdown();
        }
        this.precacher = null;
        String key = cacheKey == null ? url : cacheKey;
        openNumber = Companion.noteOpen(key);
        keepOnlyCacheOf(key);
        currentKey = key;
        currentKeyFromDart = cacheKey != null;
        // Reset before the new precacher starts, so its probe stores the new file's length rather
        // than the old one lingering.
        contentLengthBytes = -1L;
        playByteSnapshot = 0L;
        ForwardWindowCacheEvictor mediaEvictor = this.mediaEvictor;
        if (mediaEvictor != null) {
            // The evictor is told the play head is back at byte 0 for the new file.
            mediaEvictor.setPlayHeadBytes(0L);
        }
        SimpleCache mediaCache = this.mediaCache;
        if (mediaCache != null && this.cacheForwardBytes > 0L && isPrecacheable(url)) {
            // Recorded only when this view really writes the key, so release drops just what this
            // view may have cached.
            writtenKeys.add(key);
            DataSource.Factory upstreamFactory = this.upstreamFactory;
            Uri uri = Uri.parse(url);
            long cacheForwardBytes = this.cacheForwardBytes;
            ForwardPreCacher cacher = new ForwardPreCacher(mediaCache, upstreamFactory, uri, key, cacheForwardBytes);
            cacher.start();
            this.precacher = cacher;
        }
    }

    /**
     * State 1 and any unknown value map to "opening", 2 to buffering, 3 to playing or paused
     * depending on getPlayWhenReady(), and 4 to ended.
     */
    private final String stateString() {
        int state = player.getPlaybackState();
        if (state != Player.STATE_IDLE) {
            if (state != Player.STATE_BUFFERING) {
                if (state != Player.STATE_READY) {
                    if (state != Player.STATE_ENDED) {
                        return "opening";
                    }
                    return "ended";
                }
                if (player.getPlayWhenReady()) {
                    return "playing";
                }
                return "paused";
            }
            return "buffering";
        }
        return "opening";
    }

    /**
     * Builds a side-loaded subtitle config for each entry with a non-empty url string and skips
     * the rest. The MIME type comes from "format", else from the url's extension with the query
     * cut off, else SubRip: a url ending in "subs.vtt" before a query, with no format, gives
     * text/vtt. Language and label are used only when they are strings.
     */
    private final List<MediaItem.SubtitleConfiguration> subtitleConfigs(List<? extends Map<String, ? extends Object>> subs) {
        ArrayList configs = new ArrayList<>();
        for (Map<String, ? extends Object> sub : subs) {
            Object rawUrl = sub.get("url");
            Object config = null;
            String url = rawUrl instanceof String ? (String) rawUrl : null;
            if (url != null) {
                if (url.length() <= 0) {
                    url = null;
                }
                if (url != null) {
                    MediaItem.SubtitleConfiguration.Builder configBuilder = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(url));
                    Object rawFormat = sub.get("format");
                    String mimeType = mimeFromFormat(rawFormat instanceof String ? (String) rawFormat : null);
                    if (mimeType == null) {
                        mimeType = mimeFromFormat(StringsKt.substringAfterLast(StringsKt.substringBefore(url, '?', url), '.', ""));
                        if (mimeType == null) {
                            mimeType = "application/x-subrip";
                        }
                    }
                    configBuilder.setMimeType(MimeTypes.normalizeMimeType(mimeType));
                    Object language = sub.get("language");
                    configBuilder.setLanguage(language instanceof String ? (String) language : null);
                    Object label = sub.get("label");
                    configBuilder.setLabel(label instanceof String ? (String) label : null);
                    config = configBuilder.build();
                }
            }
            if (config != null) {
                configs.add(config);
            }
        }
        return configs;
    }

    /**
     * Non-empty url strings in input order; open compares this list with queuedNextSubUrls to
     * decide a preload hit.
     */
    private final List<String> subtitleUrls(List<? extends Map<String, ? extends Object>> subs) {
        ArrayList<String> urls = new ArrayList<>();
        for (Map<String, ? extends Object> sub : subs) {
            Object rawUrl = sub.get("url");
            String url = rawUrl instanceof String ? (String) rawUrl : null;
            if (url != null && url.length() > 0) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * One map per track of trackType; ids use the same group:track scheme as overrideTrack and
     * currentTrackId. A channel count or bitrate of -1 (Format.NO_VALUE) is sent as null, and
     * isImage and codec are filled for every track type.
     */
    private final List<Map<String, Object>> trackMaps(int trackType) {
        ArrayList<Map<String, Object>> tracks = new ArrayList<>();
        UnmodifiableListIterator groups = player.getCurrentTracks().getGroups().listIterator(0);
        int groupIndex = 0;
        while (groups.hasNext()) {
            Tracks.Group group = (Tracks.Group) groups.next();
            if (group.getType() == trackType) {
                int length = group.length;
                for (int trackIndex = 0; trackIndex < length; trackIndex++) {
                    Format format = group.getMediaTrackGroup().getFormat(trackIndex);
                    int channelCount = format.channelCount;
                    Integer channels = channelCount != -1 ? Integer.valueOf(channelCount) : null;
                    int bitrateValue = format.bitrate;
                    Integer bitrate = bitrateValue != -1 ? Integer.valueOf(bitrateValue) : null;
                    tracks.add(MapsKt.mapOf(new Pair("id", groupIndex + ":" + trackIndex),
                            new Pair("language", format.language), new Pair("title", format.label),
                            new Pair("isImage", isImageSubtitle(format.sampleMimeType)),
                            new Pair("codec", audioCodec(format)), new Pair("channels", channels),
                            new Pair("bitrate", bitrate)));
                }
                groupIndex++;
            }
        }
        return tracks;
    }

    /**
     * Runs only with a disk cache. Duration 0 means unknown; an unset duration
     * (C.TIME_UNSET) or a negative one is stored as 0. The play byte is a linear estimate
     * that assumes a constant bitrate: contentLength × pos / duration. For example, a
     * 4,000,000,000-byte file of 7,200,000 ms at 1,800,000 ms gives 1,000,000,000. While length or
     * duration is unknown, the previous play byte stays.
     */
    private final void updateCacheSnapshots(long posMs, long durationMs) {
        if (mediaCache != null) {
            this.durationMsSnapshot = durationMs == C.TIME_UNSET || durationMs < 0L ? 0L : durationMs;
            long contentLengthBytes = this.contentLengthBytes;
            long durationMsSnapshot = this.durationMsSnapshot;
            if (contentLengthBytes > 0L && durationMsSnapshot > 0L) {
                // Computed in double so the product can't overflow a long, then capped at the
                // length so a position past the duration never points beyond the file.
                long playByte = playByteSnapshot = RangesKt.coerceAtMost(
                        (long) ((double) contentLengthBytes * posMs / durationMsSnapshot), contentLengthBytes);
                ForwardWindowCacheEvictor mediaEvictor = this.mediaEvictor;
                if (mediaEvictor != null) {
                    mediaEvictor.setPlayHeadBytes(playByte);
                }
            }
        }
    }

    /**
     * The screen stays on only while getPlayWhenReady() is true and the state is neither 1 nor 4. release() also
     * turns it off.
     */
    private final void updateKeepScreenOn() {
        View container = this.container;
        boolean keepOn;
        if (player.getPlayWhenReady()) {
            int state = player.getPlaybackState();
            keepOn = true;
            if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
                keepOn = false;
            }
        } else {
            keepOn = false;
        }
        container.setKeepScreenOn(keepOn);
    }

    /**
     * Also reached after Dart's dispose call, and release's guard makes that second call do
     * nothing.
     */
    @Override
    public void dispose() {
        release();
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {}

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {}

    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {}

    /**
     * Dart stopped listening; emit drops every event until onListen gives a new sink.
     */
    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    @Override
    @Deprecated
    public void onCues(List cues) {}

    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {}

    public void onDeviceVolumeChanged(int volume, boolean muted) {}

    @Override
    public void onEvents(Player player, Player.Events events) {}

    @Override
    public void onFlutterViewAttached(View flutterView) {}

    @Override
    public void onFlutterViewDetached() {}

    @Override
    public void onInputConnectionLocked() {}

    @Override
    public void onInputConnectionUnlocked() {}

    @Override
    public void onIsLoadingChanged(boolean isLoading) {}

    /**
     * Playing status drives both the screen-on flag and the state event.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        updateKeepScreenOn();
        sendState();
    }

    /**
     * A new listener gets state, progress and tracks at once, because every event emitted before
     * it attached was dropped.
     */
    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
        sendState();
        sendProgress();
        sendTracks();
    }

    @Override
    @Deprecated
    public void onLoadingChanged(boolean isLoading) {}

    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {}

    /**
     * An automatic move into the queued item stops playback there and emits finish, so Dart
     * decides what opens next. The queued item is now current with nothing after it, so a later
     * open of its url is a hit that seeks within it and removes item 0.
     */
    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && queuedNextUrl != null) {
            player.setPlayWhenReady(false);
            pausedAtItemBoundary = true;
            emit(MapsKt.mapOf(new Pair("type", "finish"), new Pair("error", null)));
        }
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}

    @Override
    public void onMetadata(Metadata metadata) {}

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        List noSubUrls = CollectionsKt.emptyList();
        String method = call.method;
        switch (method) {
            // A missing flag counts as false and turns tunneling off.
            case "setTunneling": {
                Boolean enabled = (Boolean) call.argument("enabled");
                setTunneling(enabled != null ? enabled.booleanValue() : false);
                result.success(null);
                return;
            }
            case "setSubtitleStyle": {
                Number color = (Number) call.argument("colorArgb");
                Integer colorArgb = color != null ? Integer.valueOf(color.intValue()) : null;
                Number size = (Number) call.argument("fontSize");
                Double fontSize = size != null ? Double.valueOf(size.doubleValue()) : null;
                Boolean bold = (Boolean) call.argument("bold");
                Number background = (Number) call.argument("backgroundArgb");
                Integer backgroundArgb = background != null ? Integer.valueOf(background.intValue()) : null;
                Number outline = (Number) call.argument("outlineArgb");
                Integer outlineArgb = outline != null ? Integer.valueOf(outline.intValue()) : null;
                applySubtitleStyle(colorArgb, fontSize, bold, backgroundArgb, outlineArgb);
                result.success(null);
                return;
            }
            case "playOrPause": {
                // When playing, it pauses. When paused, the boundary re-fire is tried first, and
                // it only starts playing if that emitted nothing.
                if (this.player.getPlayWhenReady() || !maybeRefireBoundaryFinish()) {
                    this.player.setPlayWhenReady(!this.player.getPlayWhenReady());
                }
                result.success(null);
                return;
            }
            // Replaces whatever was queued with at most one item after the current one, or with
            // nothing when the url is empty or not precacheable. Pause at end of items makes the
            // player stop when the current item ends, so onPlayWhenReadyChanged or
            // onMediaItemTransition can emit finish, and the preload configuration lets the queued
            // item start loading early.
            case "preloadNext": {
                String url = (String) call.argument("url");
                if (url == null) {
                    url = "";
                }
                // Drop anything queued after the current item
                while (this.player.getCurrentTimeline().getWindowCount() > this.player.getCurrentMediaItemIndex() + 1) {
                    // Removing from the end each time leaves the current item's index unchanged.
                    this.player.removeMediaItem(this.player.getCurrentTimeline().getWindowCount() - 1);
                }
                queuedNextUrl = null;
                queuedNextSubUrls = noSubUrls;
                queuedNextStartMs = 0L;
                this.queuedNextCacheKey = null;
                this.player.setPauseAtEndOfMediaItems(false);
                pausedAtItemBoundary = false;
                if (url.length() > 0 && isPrecacheable(url)) {
                    List<Map<String, Object>> subs = parseSubs(call.argument("subtitles"));
                    String cacheKey = (String) call.argument("cacheKey");
                    Uri uri = Uri.parse(url);
                    ImmutableList subtitleList = ImmutableList.copyOf(subtitleConfigs(subs));
                    MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setCustomCacheKey(cacheKey)
                            .setSubtitleConfigurations(subtitleList).build();
                    queuedNextSubUrls = subtitleUrls(subs);
                    this.queuedNextCacheKey = cacheKey;
                    Number playFrom = (Number) call.argument("playFrom");
                    // playFrom is in seconds: 30 gives 30,000 ms here and 30,000,000 handed to the
                    // wrapper below.
                    long playFromMs = (long) ((playFrom != null ? playFrom.doubleValue() : 0.0) * 1000);
                    if (playFromMs > 0L) {
                        MediaSource mediaSource = mediaSourceFactory.createMediaSource(mediaItem);
                        LiveOffsetMediaSource offsetSource = new LiveOffsetMediaSource(mediaSource, 1000 * playFromMs);
                        List sources = Collections.singletonList(offsetSource);
                        this.player.addMediaSources(sources);
                        queuedNextStartMs = playFromMs;
                    } else {
                        this.player.addMediaItems(ImmutableList.of(mediaItem));
                    }
                    this.player.setPauseAtEndOfMediaItems(true);
                    // The preload target is given in microseconds, so 10,000,000 is the 10 s in
                    // the log line.
                    this.player.setPreloadConfiguration(new PreloadConfiguration(10000000L));
                    queuedNextUrl = url;
                    Log.i(tag,
                            "[preload] queued next item for pre-buffer (preload target 10s, from "
                            + queuedNextStartMs + "ms)");
                } else {
                    // No item is queued, so preloading goes back to the default configuration.
                    this.player.setPreloadConfiguration(PreloadConfiguration.DEFAULT);
                }
                result.success(null);
                return;
            }
            // Fast path when the url and subtitle urls match the queued item, and either that item
            // is still next in the timeline (seek to it) or the player has already moved into it
            // (seek within it). Otherwise it is a cold openUrl. The reply's "fast" flag tells Dart
            // which path ran; an empty url changes nothing and still replies fast false.
            case "open": {
                String url = (String) call.argument("url");
                if (url == null) {
                    url = "";
                }
                Number start = (Number) call.argument("start");
                double startSeconds = start != null ? start.doubleValue() : 0.0;
                List<Map<String, Object>> subs = parseSubs(call.argument("subtitles"));
                String cacheKey = (String) call.argument("cacheKey");
                if (url.length() > 0) {
                    // Headers are only replaced for a real url; on the fast path they affect
                    // requests made after this point.
                    applyHttpHeaders(call.argument("httpHeaders"));
                }
                // True while an item after getCurrentMediaItemIndex() is still in the timeline. Otherwise, a
                // hit needs the player to be on the queued URL already.
                boolean seekInTimeline = this.player.getCurrentTimeline().getWindowCount() > this.player.getCurrentMediaItemIndex() + 1;
                MediaItem currentItem = this.player.getCurrentMediaItem();
                MediaItem.LocalConfiguration localConfig;
                Uri currentUri;
                String currentUrl;
                if (currentItem != null && (localConfig = currentItem.localConfiguration) != null && (currentUri = localConfig.uri) != null) {
                    currentUrl = currentUri.toString();
                } else {
                    currentUrl = null;
                }
                long startMs = (long) (1000 * startSeconds);
                // List equality compares subtitle urls element by element in order, so the same
                // urls in another order miss.
                boolean hit = url.length() > 0 && url.equals(queuedNextUrl)
                        && Intrinsics.areEqual(subtitleUrls(subs), queuedNextSubUrls)
                        && (seekInTimeline || url.equals(currentUrl));
                if (hit) {
                    Log.i(tag,
                            "[preload] open hit \u2192 advance to queued item start=" + startMs + "ms queuedStart="
                            + queuedNextStartMs + "ms");
                    String queuedNextCacheKey = this.queuedNextCacheKey;
                    if (queuedNextCacheKey != null) {
                        // The queued key wins over the one passed now, so the cache key matches
                        // what the preload used.
                        cacheKey = queuedNextCacheKey;
                    }
                    queuedNextUrl = null;
                    queuedNextSubUrls = noSubUrls;
                    queuedNextStartMs = 0L;
                    this.queuedNextCacheKey = null;
                    this.player.setPauseAtEndOfMediaItems(false);
                    pausedAtItemBoundary = false;
                    failedAudioIds.clear();
                    lastPositionMs = startMs;
                    if (seekInTimeline) {
                        int nextIndex = this.player.getCurrentMediaItemIndex() + 1;
                        // Moves straight into the queued item at the requested start.
                        this.player.seekTo(nextIndex, startMs);
                    } else {
                        this.player.seekTo(startMs);
                    }
                    this.player.setPlayWhenReady(true);
                    // After the seek the current index is past 0, so item 0 is removed and the new
                    // item is alone in the playlist, ready for the next preloadNext to append
                    // after it.
                    if (this.player.getCurrentMediaItemIndex() > 0) {
                        this.player.removeMediaItem(0);
                    }
                    // Re-points the cache state and precacher at the new key and drops the keys of
                    // other files.
                    startForwardPrecache(url, cacheKey);
                    sendState();
                } else if (url.length() > 0) {
                    if (queuedNextUrl != null) {
                        Log.i(tag, "[preload] open miss \u2192 cold open");
                    }
                    openUrl(url, startMs, subs, cacheKey);
                }
                result.success(MapsKt.mapOf(new Pair("fast", hit)));
                return;
            }
            case "play": {
                if (!maybeRefireBoundaryFinish()) {
                    this.player.setPlayWhenReady(true);
                }
                result.success(null);
                return;
            }
            // Seconds to ms, truncated. relocate cancels the precacher's running write so its loop
            // restarts from the new play byte, which the next progress tick computes. Replies true
            // without waiting for the seek.
            case "seek": {
                Number time = (Number) call.argument("time");
                double seconds = time != null ? time.doubleValue() : 0.0;
                this.player.seekTo((long) (seconds * 1000));
                pausedAtItemBoundary = false;
                ForwardPreCacher precacher = this.precacher;
                if (precacher != null) {
                    precacher.relocate();
                }
                result.success(Boolean.TRUE);
                return;
            }
            case "pause": {
                this.player.setPlayWhenReady(false);
                result.success(null);
                return;
            }
            case "addSubtitles": {
                addSubtitles(parseSubs(call.argument("subtitles")));
                result.success(null);
                return;
            }
            // Volume comes as a percentage and is clamped to the player's 0 to 1 range: 40 gives
            // 0.4, 150 gives 1.0, a missing value gives full volume.
            case "setVolume": {
                Number volume = (Number) call.argument("volume");
                float percent = volume != null ? volume.floatValue() : 100.0F;
                float fraction = percent / 100.0F;
                float clamped = fraction < 0.0F ? 0.0F : fraction > 1.0F ? 1.0F : fraction;
                this.player.setVolume(clamped);
                result.success(null);
                return;
            }
            // Default width 640; captureFrame answers result itself on every path.
            case "captureFrame": {
                Number maxWidth = (Number) call.argument("maxWidth");
                captureFrame(maxWidth != null ? maxWidth.intValue() : 640, result);
                return;
            }
            case "dispose": {
                release();
                result.success(null);
                return;
            }
            case "selectAudioTrack": {
                String id = (String) call.argument("id");
                overrideTrack(C.TRACK_TYPE_AUDIO, id == null ? "" : id);
                result.success(null);
                return;
            }
            // The rate is passed to the player unchanged, with 1.0 when missing.
            case "setRate": {
                Number rate = (Number) call.argument("rate");
                float speed = rate != null ? rate.floatValue() : 1.0F;
                this.player.setPlaybackSpeed(speed);
                result.success(null);
                return;
            }
            case "selectSubtitleTrack": {
                String id = (String) call.argument("id");
                selectSubtitle(id == null ? "" : id);
                result.success(null);
                return;
            }
            default:
                break;
        }
        // Any other method name gets notImplemented.
        result.notImplemented();
    }

    /**
     * A pause caused by reaching the end of an item while a next item is queued marks the boundary
     * and emits finish instead of a state event.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        updateKeepScreenOn();
        if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM && queuedNextUrl != null) {
            pausedAtItemBoundary = true;
            emit(MapsKt.mapOf(new Pair("type", "finish"), new Pair("error", null)));
            return;
        }
        sendState();
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        updateKeepScreenOn();
        // The end of playback is reported as finish with no error instead of a state event.
        if (playbackState == Player.STATE_ENDED) {
            emit(MapsKt.mapOf(new Pair("type", "finish"), new Pair("error", null)));
            return;
        }
        sendState();
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int reason) {}

    /**
     * Audio decoder errors handled by recoverFromAudioFailure are never reported. Every other
     * error ends as finish with a message: the passthrough hint, else getMessage(), else
     * error.getErrorCodeName().
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        if (isAudioDecoderError(error) && recoverFromAudioFailure()) {
            return;
        }
        Log.e(tag, "playback error: ".concat(error.getErrorCodeName()), error);
        String message = passthroughStallMessage(error);
        Pair typePair = new Pair("type", "finish");
        if (message == null) {
            message = error.getMessage();
            if (message == null) {
                message = error.getErrorCodeName();
            }
        }
        emit(MapsKt.mapOf(typePair, new Pair("error", message)));
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {}

    @Override
    @Deprecated
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

    @Override
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {}

    @Override
    @Deprecated
    public void onPositionDiscontinuity(int reason) {}

    /**
     * The first frame of the current item is on screen; state tells Dart through viewReady.
     */
    @Override
    public void onRenderedFirstFrame() {
        viewReady = true;
        sendState();
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {}

    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {}

    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {}

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {}

    @Override
    public void onSurfaceSizeChanged(int width, int height) {}

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {}

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {}

    /**
     * Any change in tracks re-sends the full tracks list and refreshes audioOverrides.
     */
    @Override
    public void onTracksChanged(Tracks tracks) {
        sendTracks();
    }

    /**
     * The ratio is width × pixelWidthHeightRatio / height, and 0 when either size is 0, which avoids
     * dividing by zero. For example, 1920×1080 with pixelWidthHeightRatio 1.0 gives about 1.778.
     */
    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        int width = videoSize.width;
        int height = videoSize.height;
        float aspectRatio = width != 0 && height != 0 ? width * videoSize.pixelWidthHeightRatio / height : 0.0F;
        contentFrame.setAspectRatio(aspectRatio);
    }

    @Override
    public void onVolumeChanged(float volume) {}

    /**
     * The player has no other link to the subtitle overlay, so these cues are the only thing it
     * draws.
     */
    @Override
    public void onCues(CueGroup cueGroup) {
        subtitleView.setCues(cueGroup.cues);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {}

    /**
     * Static helpers around the process-wide cache state; getMediaCache and sharedCacheOrNull lock
     * the single Companion instance, so cache creation and lookup never overlap.
     */
    public static final class Companion {
        private Companion() {}

        /**
         * Runs on the janitor thread over a snapshot of keys; a failed removal is logged and the
         * loop goes on to the next key.
         */
        private static final void dropKeys(List keys, long openedAt, SimpleCache cache) {
            for (Object next : keys) {
                String key = (String) next;
                // a newer open of this key still needs its cached bytes
                if (ExoVideoPlatformView.openCount > openedAt && key.equals(ExoVideoPlatformView.latestOpenKey)) {
                    continue;
                }
                try {
                    cache.removeResource(key);
                } catch (Exception e) {
                    Log.w("ExoVideoView", "[cache] drop failed: " + e.getMessage());
                }
            }
        }

        /**
         * Copies the keys so the caller may change its collection afterwards, and records
         * openCount now; when the janitor reaches a key that has since become the latest open, it
         * is left alone.
         */
        public final void dropKeysInBackground(SimpleCache cache, Collection<String> keys) {
            if (keys.isEmpty()) {
                return;
            }
            List keysSnapshot = CollectionsKt.toList(keys);
            long openedAt = ExoVideoPlatformView.openCount;
            ExoVideoPlatformView.janitor.execute(() -> dropKeys(keysSnapshot, openedAt, cache));
        }

        /**
         * Creates the shared cache on the first call and afterwards returns the same one,
         * resetting the evictor's cap to this caller's maxBytes, so the newest disk-mode view's
         * cap applies to all. SimpleCache allows only one instance per folder, which is why a
         * single instance is kept for the process.
         */
        public final synchronized Pair getMediaCache(Context context, long maxBytes) {
            SimpleCache cache = ExoVideoPlatformView.sharedCache;
            if (cache != null) {
                ForwardWindowCacheEvictor evictor = ExoVideoPlatformView.sharedEvictor;
                evictor.setMaxBytes(maxBytes);
                return new Pair(cache, evictor);
            }
            ForwardWindowCacheEvictor evictor = new ForwardWindowCacheEvictor(maxBytes, 0L, 0L, 6, null);
            SimpleCache newCache = new SimpleCache(new File(context.getCacheDir(), CACHE_DIR_NAME), evictor,
                    new StandaloneDatabaseProvider(context.getApplicationContext()));
            ExoVideoPlatformView.sharedCache = newCache;
            ExoVideoPlatformView.sharedEvictor = evictor;
            return new Pair(newCache, evictor);
        }

        /**
         * True only when no open, in any view, has happened since the one that got openNumber.
         */
        public final boolean isLatestOpen(long openNumber) {
            return openNumber == ExoVideoPlatformView.openCount;
        }

        /**
         * Sets the latest key before incrementing, then returns the new count as this open's
         * number.
         */
        public final long noteOpen(String key) {
            ExoVideoPlatformView.latestOpenKey = key;
            ExoVideoPlatformView.openCount = ExoVideoPlatformView.openCount + 1L;
            return ExoVideoPlatformView.openCount;
        }

        public final synchronized SimpleCache sharedCacheOrNull() {
            return ExoVideoPlatformView.sharedCache;
        }
    }

    /**
     * Background writer that keeps the cache filled from the play byte forward: one daemon thread
     * loops until shutdown, each pass fetching the uncached part of [playByte, playByte +
     * forwardBytes] through a CacheWriter. It reads the view's length, duration and play-byte
     * snapshots and writes the view's length once its probe finds it. relocate cancels only the
     * current pass; shutdown also ends the loop.
     */
    public final class ForwardPreCacher {
        private volatile boolean cancelled;

        /** Whether cancel has been asked of this precacher (read by ValueSupplier kind 0). */
        public static Boolean isCancelled(ForwardPreCacher precacher) {
            return precacher.cancelled;
        }
        /**
         * Set and cleared by the precache thread and read on main by relocate and shutdown, hence
         * volatile.
         */
        private volatile CacheWriter writer;
        private final SimpleCache cache;
        private final DataSource.Factory upstream;
        private final Uri uri;
        private final String key;
        private final long forwardBytes;
        private final Thread thread;

        public ForwardPreCacher(SimpleCache cache, DataSource.Factory upstream, Uri uri, String key, long forwardBytes) {
            this.cache = cache;
            this.upstream = upstream;
            this.uri = uri;
            this.key = key;
            this.forwardBytes = forwardBytes;
            Thread thread = new Thread(() -> runLoop(), "exo-precache");
            thread.setDaemon(true);
            this.thread = thread;
        }

        /**
         * Opens the URL from byte 0 with no length and stores the returned length only when it is
         * positive and this precacher is not shut down (a late answer for the previous file must
         * not replace the new file's reset length). Otherwise it returns the view's field, which
         * may still be -1. Any exception gives -1. The source is closed on every path.
         */
        private final long probeContentLength() {
            DataSource source = upstream.createDataSource();
            try {
                Uri uri = this.uri;
                Assertions.checkStateNotNull(uri, "The uri must be set.");
                long length = source.open(new DataSpec(uri, 0L, -1L, null, 0));
                if (length > 0L && !cancelled) {
                    ExoVideoPlatformView.this.contentLengthBytes = length;
                }
                return ExoVideoPlatformView.this.contentLengthBytes;
            } catch (Exception e) {
                return -1L;
            } finally {
                try {
                    source.close();
                } catch (Exception e) {
                    // nothing to clean up
                }
            }
        }

        // Keeps the range from the play head up to forwardBytes ahead written into the cache.
        final void runLoop() {
            android.os.Process.setThreadPriority(1);
            // One buffer is reused by every pass's CacheWriter.
            byte[] buffer = new byte[524288];
            while (!cancelled) {
                // Once the length is known it is reused; the probe only runs while the length is
                // unknown.
                long end = ExoVideoPlatformView.this.contentLengthBytes;
                long cachedAhead = 0L;
                if (end <= 0L) {
                    end = probeContentLength();
                }
                long durationMs = ExoVideoPlatformView.this.durationMsSnapshot;
                // With no known length or duration nothing is fetched and the loop polls again
                // after 500 ms.
                if (end > 0L && durationMs > 0L) {
                    long playByte = RangesKt.coerceAtMost(ExoVideoPlatformView.this.playByteSnapshot, end);
                    long forwardBytes = this.forwardBytes;
                    // The window ends at forwardBytes past the play byte or at the end of the
                    // file, whichever is first: at 1,000 MB with a 200 MB window in a 1,100 MB
                    // file the end stays 1,100 MB.
                    long windowEnd = playByte + forwardBytes;
                    if (windowEnd <= end) {
                        end = windowEnd;
                    }
                    long cached = this.cache.getCachedLength(this.key, playByte, forwardBytes);
                    if (cached >= 0L) {
                        cachedAhead = cached;
                    }
                    // Starts at the first uncached byte: at 1,000 MB with 150 MB already cached
                    // and a 200 MB window, bytes 1,150 to 1,200 MB are fetched.
                    long start = cachedAhead + playByte;
                    if (start > end) {
                        start = end;
                    }
                    // The window is already full, so the loop waits 1 s before checking again.
                    if (end <= start) {
                        sleepQuiet(1000L);
                        continue;
                    }
                    SimpleCache cache = this.cache;
                    DataSource.Factory upstream = this.upstream;
                    DataSource upstreamSource;
                    if (upstream != null) {
                        upstreamSource = upstream.createDataSource();
                    } else {
                        upstreamSource = null;
                    }
                    // With a sink, the cache source writes into the cache what it reads from
                    // upstream.
                    CacheDataSink cacheSink = upstreamSource == null ? null : new CacheDataSink(cache, CacheDataSink.DEFAULT_FRAGMENT_SIZE);
                    CacheDataSource cacheSource = new CacheDataSource(cache, upstreamSource, new FileDataSource(), cacheSink, 0, null);
                    Uri uri = this.uri;
                    String key = this.key;
                    Assertions.checkStateNotNull(uri, "The uri must be set.");
                    // Uses the same key as the player's reads, so the bytes written here are the
                    // ones playback finds.
                    DataSpec dataSpec = new DataSpec(uri, start, end - start, key, 4);
                    // Kept in the field so relocate and shutdown can cancel this pass from the
                    // main thread.
                    CacheWriter cacheWriter = writer = new CacheWriter(cacheSource, dataSpec, buffer, null);
                    try {
                        // Blocks until the range is in the cache, an error occurs or the writer is
                        // cancelled.
                        cacheWriter.cache();
                    } catch (InterruptedIOException e) {
                        // cancelled by shutdown() or relocate()
                    } catch (IOException e) {
                        Log.w(ExoVideoPlatformView.this.tag,
                                "[precache] write error pos=" + playByte / 1048576 + "MB: " + e.getMessage());
                        // After an error the loop waits 1.5 s here plus the 1 s below before
                        // trying again.
                        sleepQuiet(1500L);
                    } finally {
                        // Cleared after every pass, so a later relocate or shutdown finds no
                        // writer to cancel.
                        writer = null;
                    }
                    sleepQuiet(1000L);
                    continue;
                }
                sleepQuiet(500L);
            }
        }

        /**
         * An interrupt ends the sleep early and sets the thread's interrupt flag again; the loop
         * itself stops only through cancelled.
         */
        private final void sleepQuiet(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /**
         * The loop recomputes its window from the current play byte after its 1 s pause.
         */
        public final void relocate() {
            CacheWriter writer = this.writer;
            if (writer != null) {
                writer.cancel();
            }
        }

        /**
         * cancelled is set before the writer is cancelled, so when cache() returns the loop sees
         * it and exits, and a late probe result is not stored.
         */
        public final void shutdown() {
            cancelled = true;
            CacheWriter writer = this.writer;
            if (writer != null) {
                writer.cancel();
            }
        }

        /**
         * Starts the thread; a thread can only be started once, so a precacher is never restarted
         * after shutdown.
         */
        public final void start() {
            thread.start();
        }
    }

    /**
     * Ends the frame-capture HandlerThread held in ref (DispatchTask type 4). quitSafely lets
     * capture results already queued on its looper be delivered first; an empty ref does nothing.
     */
    public static final void shutdownCaptureThread(kotlin.jvm.internal.Ref.ObjectRef ref) {
        android.os.HandlerThread thread = (android.os.HandlerThread) ref.element;
        if (thread != null) {
            thread.quitSafely();
        }
    }

    /** Thread factory behind NamedThreadFactory kind 3: a daemon background worker thread. */
    static Thread createWorkerThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "exo-worker");
        thread.setDaemon(true);
        return thread;
    }
}

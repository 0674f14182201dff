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
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;

import d1.e0_2;
import d1.t_2;

import io.flutter.plugin.platform.PlatformView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import m0.a1_2;
import m0.b1_2;
import m0.c0_2;
import m0.c1;
import m0.f0_2;
import m0.g0_2;
import m0.i0_2;
import m0.k0_2;
import m0.l1_2;
import m0.m0_2;
import m0.n1_2;
import m0.p0_2;
import m0.r0_2;
import m0.r1_2;
import m0.s0_2;
import m0.t1_2;
import m0.v0_2;
import m0.w0_2;
import m0.x1_2;
import m0.y0_2;
import m0.z0_2;
import m0.z_2;

import n0.n_2;
import n0.p_2;

import p0.j0_2;
import p0.x_2;

import p4.q_2;
import p4.r_2;

import s0.h0;
import s0.o_2;
import s0.u;
import s0.w_2;

import s3.w1_2;

import t0.s_2;

import u0.b0_2;
import u0.d0_2;
import u0.g1_2;
import u0.l0_2;
import u0.m1_2;
import u0.s1_2;

import u2.a0_2;

import w0.n0_2;
import w0.t0_2;
import w0.y_2;

import z4.m_2;

public final class ExoVideoPlatformView implements PlatformView, q_2, p4.j_2, a1_2 {
    private static final String CACHE_DIR_NAME = "exo-media-cache";
    private static volatile String latestOpenKey;
    private static volatile long openCount;
    private static s_2 sharedCache;
    private static ForwardWindowCacheEvictor sharedEvictor;
    public static final Companion Companion = new Companion();
    /**
     * A single thread, so cache drops run one at a time in submission order. Its thread is a
     * daemon, from janitor$lambda$28.
     */
    private static final ExecutorService janitor =
            Executors.newSingleThreadExecutor(ExoVideoPlatformView::janitor$lambda$28);
    private boolean currentKeyFromDart;
    /**
     * durationMsSnapshot, playByteSnapshot and contentLengthBytes are volatile because the
     * precacher thread reads them while main writes them.
     */
    private volatile long durationMsSnapshot;
    private p4.h_2 eventSink;
    private volatile long lastPositionMs;
    private long netSampleAtMs;
    private long netSampleBytes;
    private long openNumber;
    private boolean pausedAtItemBoundary;
    private volatile long playByteSnapshot;
    private ForwardPreCacher precacher;
    /**
     * queuedNextUrl, queuedNextSubUrls, queuedNextStartMs and queuedNextCacheKey form one unit.
     * Every path that clears the URL also clears the others.
     */
    private String queuedNextCacheKey;
    private long queuedNextStartMs;
    private String queuedNextUrl;
    private volatile boolean released;
    private int tickCount;
    private boolean viewReady;
    private final Context context;
    private final String tag;
    private final SurfaceView surfaceView;
    private final SubtitleView subtitleView;
    private final AspectRatioFrameLayout contentFrame;
    private final FrameLayout container;
    private final g1.q_2 trackSelector;
    private final p4.s_2 methodChannel;
    private final p4.k_2 eventChannel;
    private final Handler main;
    private final Runnable progressTick;
    private final AtomicLong networkBytes;
    private final h0 netSpeedListener;
    private final s0.q_2 httpFactory;
    private List<String> queuedNextSubUrls;
    /**
     * -1 means unknown. It is reset on each open and set by the precacher's probe.
     */
    private volatile long contentLengthBytes;
    private volatile String currentKey;
    /**
     * Keys this view has started precaching. release() drops them, apart from a kept key.
     */
    private final Set<String> writtenKeys;
    private final Set<String> failedAudioIds;
    private Map<String, n1_2> audioOverrides;
    /**
     * Read once from args, so it stays fixed for the view's life.
     */
    private final Map<String, Boolean> passthroughPrefs;
    private s0.g_2 upstreamFactory;
    private s_2 mediaCache;
    private volatile ForwardWindowCacheEvictor mediaEvictor;
    private long cacheCapBytes;
    private long cacheForwardBytes;
    private final e0_2 mediaSourceFactory;
    private final ExoPlayer player;
    private a0_2 mediaSession;

    /**
     * Options come from args. A null map or a missing or wrongly typed entry falls back to a
     * default. Channel names include the view id so several views never share a channel.
     */
    public ExoVideoPlatformView(Context context, int id, Map<String, ? extends Object> args, p4.g_2 messenger) {
        this.context = context;
        tag = "ExoVideoView";
        this.surfaceView = new SurfaceView(context);
        subtitleView = new SubtitleView(context, null);
        AspectRatioFrameLayout frame = new AspectRatioFrameLayout(context, null);
        frame.setResizeMode(0);
        frame.addView(this.surfaceView, new FrameLayout.LayoutParams(-1, -1));
        contentFrame = frame;
        FrameLayout root = new FrameLayout(context);
        // The subtitle view is added after the centred video frame, so captions draw on top.
        root.addView(contentFrame, new FrameLayout.LayoutParams(-1, -1, 17));
        root.addView(subtitleView, new FrameLayout.LayoutParams(-1, -1));
        root.setFocusable(false);
        // 393216 is FOCUS_BLOCK_DESCENDANTS: neither the root nor its children take focus away
        // from Flutter.
        root.setDescendantFocusability(393216);
        container = root;
        trackSelector = new g1.q_2(context);
        methodChannel = new p4.s_2(messenger, "telrivo/exoplayer/method/" + id);
        eventChannel = new p4.k_2(messenger, "telrivo/exoplayer/event/" + id);
        Looper mainLooper = Looper.getMainLooper();
        main = new Handler(mainLooper);
        // Reposts itself every 500 ms until release() removes it. Progress is sent on every tick,
        // net speed on every 2nd tick (1 s), and the cache log on every 10th tick (5 s).
        progressTick = new Runnable() {
            @Override
            public void run() {
                ExoVideoPlatformView.this.sendProgress();
                ExoVideoPlatformView view = ExoVideoPlatformView.this;
                view.tickCount = view.tickCount + 1;
                if (ExoVideoPlatformView.this.tickCount % 10 == 0) {
                    ExoVideoPlatformView.this.logCacheSize();
                }
                if (ExoVideoPlatformView.this.tickCount % 2 == 0) {
                    ExoVideoPlatformView.this.sendNetSpeed();
                }
                ExoVideoPlatformView.this.main.postDelayed(this, 500L);
            }
        };
        networkBytes = new AtomicLong(0L);
        // Counts only network transfers, so reads served from the disk cache don't show as speed.
        // networkBytes is an AtomicLong because it is added to here and read by sendNetSpeed.
        netSpeedListener = new h0() {
            @Override
            public void onBytesTransferred(s0.h_2 source, o_2 dataSpec, boolean isNetwork, int bytesTransferred) {
                if (isNetwork) {
                    ExoVideoPlatformView.this.networkBytes.addAndGet(bytesTransferred);
                }
            }

            @Override
            public void onTransferEnd(s0.h_2 source, o_2 dataSpec, boolean isNetwork) {
            }

            @Override
            public void onTransferInitializing(s0.h_2 source, o_2 dataSpec, boolean isNetwork) {
            }

            @Override
            public void onTransferStart(s0.h_2 source, o_2 dataSpec, boolean isNetwork) {
            }
        };
        s0.q_2 httpDataSourceFactory = new s0.q_2();
        httpDataSourceFactory.r = true;
        httpDataSourceFactory.o = netSpeedListener;
        httpFactory = httpDataSourceFactory;
        List noSubUrls = z4.l.n;
        queuedNextSubUrls = noSubUrls;
        contentLengthBytes = -1L;
        currentKey = "";
        writtenKeys = new LinkedHashSet<>();
        failedAudioIds = new LinkedHashSet<>();
        Map emptyMap = m_2.n;
        audioOverrides = emptyMap;
        Object rawPassthrough = args != null ? args.get("audioPassthrough") : null;
        Map passthrough = rawPassthrough instanceof Map ? (Map) rawPassthrough : null;
        passthroughPrefs = passthrough != null ? passthrough : emptyMap;
        applyHttpHeaders(args != null ? args.get("httpHeaders") : null);
        this.upstreamFactory = new p4.a_2(context, httpFactory);
        Object rawPhoneAudio = args != null ? args.get("phoneAudioBehaviour") : null;
        Boolean phoneAudio = rawPhoneAudio instanceof Boolean ? (Boolean) rawPhoneAudio : null;
        boolean phoneAudioBehaviour = phoneAudio != null ? phoneAudio : false;
        Object rawUseDisk = args != null ? args.get("cacheUseDisk") : null;
        Boolean useDisk = rawUseDisk instanceof Boolean ? (Boolean) rawUseDisk : null;
        boolean cacheUseDisk = useDisk != null ? useDisk.booleanValue() : false;
        Object rawForward = args != null ? args.get("cacheForwardBytes") : null;
        Number forwardNumber = rawForward instanceof Number ? (Number) rawForward : null;
        long forwardBytes = forwardNumber != null ? forwardNumber.longValue() : 0L;
        Object rawBack = args != null ? args.get("cacheBackBytes") : null;
        Number backNumber = rawBack instanceof Number ? (Number) rawBack : null;
        long backBytes = backNumber != null ? backNumber.longValue() : 0L;
        // The disk cap is the sum of both windows, e.g. 300 MB forward and 100 MB back give 400
        // MB. Without cacheUseDisk or with a zero sum, mediaCache stays null. That disables
        // precaching, the cache snapshots and release()'s drops.
        long capBytes = forwardBytes + backBytes;
        s0.g_2 dataSourceFactory;
        if (cacheUseDisk && capBytes > 0L) {
            y4.b_2 cacheAndEvictor = Companion.getMediaCache(context, capBytes);
            this.mediaCache = (s_2) cacheAndEvictor.n;
            mediaEvictor = (ForwardWindowCacheEvictor) cacheAndEvictor.o;
            cacheCapBytes = capBytes;
            cacheForwardBytes = forwardBytes;
            // Log sizes are whole MiB (1,048,576 bytes), rounded down.
            long mb = 1048576;
            long forwardMb = cacheForwardBytes / mb;
            long backMb = backBytes / mb;
            long capMb = cacheCapBytes / mb;
            long carriedOverBytes;
            synchronized (this.mediaCache) {
                carriedOverBytes = this.mediaCache.i;
            }
            Log.i("ExoVideoView",
                    "[cache] mode=disk fwd=" + forwardMb + "MB back=" + backMb + "MB cap=" + capMb + "MB carriedOver="
                    + carriedOverBytes / mb + "MB");
            x_2 cacheFactory = new x_2();
            dataSourceFactory = cacheFactory;
            cacheFactory.q = new u();
            cacheFactory.p = this.mediaCache;
            cacheFactory.r = this.upstreamFactory;
            cacheFactory.n = true;
            cacheFactory.o = 2;
        } else {
            Log.i("ExoVideoView", "[cache] mode=memory (no on-disk cache)");
            dataSourceFactory = this.upstreamFactory;
        }
        HashMap targetBufferBytes = new HashMap<>();
        targetBufferBytes.put(v0.k_2.c.a, 144179200);
        u0.g_2.a(2500, 0, "bufferForPlaybackMs", "0");
        u0.g_2.a(5000, 0, "bufferForPlaybackAfterRebufferMs", "0");
        u0.g_2.a(15000, 2500, "minBufferMs", "bufferForPlaybackMs");
        u0.g_2.a(15000, 5000, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
        u0.g_2.a(50000, 15000, "maxBufferMs", "minBufferMs");
        h1.e_2 allocator = new h1.e_2();
        u0.g_2 loadControl = new u0.g_2(allocator, 15000, 15000, 2500, 2500, 5000, 5000, false, targetBufferBytes);
        u0.h_2 renderersFactory = makeRenderersFactory();
        androidx.media3.exoplayer.mediacodec.f_2 extractorsFactory = new androidx.media3.exoplayer.mediacodec.f_2();
        extractorsFactory.o = new k1.m_2();
        extractorsFactory.p = new a2.d_2(22);
        extractorsFactory.n = true;
        mediaSourceFactory = new t_2(dataSourceFactory, extractorsFactory);
        u0.k_2 builder = new u0.k_2(context);
        e3.a_2.u(!builder.D);
        builder.c = new d1.q_2(4, renderersFactory);
        e3.a_2.u(!builder.D);
        builder.d = new d1.q_2(3, mediaSourceFactory);
        e3.a_2.u(!builder.D);
        builder.e = new d1.q_2(2, trackSelector);
        e3.a_2.u(!builder.D);
        builder.f = new d1.q_2(1, loadControl);
        // Audio attributes and the related builder fields are set only when phoneAudioBehaviour is
        // true; otherwise the builder's defaults stay.
        if (phoneAudioBehaviour) {
            m0.d_2 audioAttributes = new m0.d_2(3, 0, 1, 1, 0, false, true);
            e3.a_2.u(!builder.D);
            builder.j = audioAttributes;
            builder.k = true;
            e3.a_2.u(!builder.D);
            builder.n = true;
            e3.a_2.u(!builder.D);
            builder.l = 2;
            builder.m = true;
        }
        e3.a_2.u(!builder.D);
        builder.D = true;
        player = new d0_2(builder);
        s1_2 seekParameters = s1_2.c;
        ((d0_2) player).A1();
        if (seekParameters == null) {
            seekParameters = s1_2.e;
        }
        if (!((d0_2) player).P.equals(seekParameters)) {
            ((d0_2) player).P = seekParameters;
            ((d0_2) player).l_2.u.c(5, seekParameters).b();
        }
        ((d0_2) player).A1();
        ((d0_2) player).E0(surfaceView.getHolder());
        ((d0_2) player).m.a(this);
        // A session that fails to build leaves mediaSession null. Playback works without it, and
        // release() skips it. The view id keeps session ids distinct between views.
        Object sessionOrFailure;
        try {
            u2.u sessionBuilder = new u2.u(context, (d0_2) player);
            String sessionId = "telrivo-" + id;
            sessionBuilder.c = sessionId;
            sessionOrFailure = sessionBuilder.a();
        } catch (Throwable e) {
            sessionOrFailure = a.a_2.l(e);
        }
        mediaSession = (a0_2) (sessionOrFailure instanceof y4.c_2 ? null : sessionOrFailure);
        Object rawHdr = args != null ? args.get("hdrPassthrough") : null;
        // hdrPassthrough true turns tunneling on at creation, and "setTunneling" can change it
        // later.
        if (j5.i_2.a(rawHdr instanceof Boolean ? (Boolean) rawHdr : null, Boolean.TRUE)) {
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
        applySubtitleStyle(colorArgb, fontSize, bold, backgroundArgb,
                outlineNumber != null ? Integer.valueOf(outlineNumber.intValue()) : null);
        methodChannel.b(this);
        eventChannel.a(this);
        Object rawUrl = args != null ? args.get("url") : null;
        String url = rawUrl instanceof String ? (String) rawUrl : null;
        Object rawStart = args != null ? args.get("start") : null;
        Number startNumber = rawStart instanceof Number ? (Number) rawStart : null;
        double start = startNumber != null ? startNumber.doubleValue() : 0.0;
        List<Map<String, Object>> initialSubs = parseSubs(args != null ? args.get("subtitles") : null);
        // Nothing is opened for a missing or empty url. start is in seconds, e.g. 12.5 gives
        // 12,500 ms. The progress tick starts either way.
        if (url != null && url.length() != 0) {
            long startMs = (long) (start * 1000);
            Object rawCacheKey = args != null ? args.get("cacheKey") : null;
            openUrl(url, startMs, initialSubs, rawCacheKey instanceof String ? (String) rawCacheKey : null);
        }
        main.postDelayed(progressTick, 500L);
    }

    /**
     * Builds a copy of the current item whose subtitle list is the existing configs followed by
     * the new ones. It hands the copy to the player with the position read just before. Preload
     * state is cleared as in openUrl. Nothing happens without a current item or when no entry has
     * a usable url.
     */
    private final void addSubtitles(List<? extends Map<String, ? extends Object>> subs) {
        List emptyList = z4.l.n;
        m0_2 item = ((a3.t_2) this.player).z();
        if (item != null) {
            List added = subtitleConfigs(subs);
            if (!added.isEmpty()) {
                m0.h0 localConfig = item.b;
                Collection existing = localConfig != null ? localConfig.g : null;
                Collection current = existing == null ? emptyList : existing;
                z_2 itemBuilder = item.a();
                itemBuilder.h = s3.m0_2.j(z4.d_2.T(current, added));
                m0_2 updated = itemBuilder.a();
                long pos = ((d0_2) this.player).K0();
                Log.i(tag, "addSubtitles +" + added.size() + " at " + pos + "ms");
                queuedNextUrl = null;
                queuedNextSubUrls = emptyList;
                queuedNextCacheKey = null;
                ((d0_2) this.player).s1(false);
                ((d0_2) this.player).t1(u0.l.b);
                pausedAtItemBoundary = false;
                lastPositionMs = pos;
                ((a3.t_2) this.player).x0(updated, pos);
                ((d0_2) this.player).b();
                sendState();
            }
        }
    }

    /**
     * Replaces the headers rather than merging them, for every later request through httpFactory,
     * on which upstreamFactory is built. Entries whose key or value is not a String are dropped. A
     * null or non-map argument clears all headers.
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
                y4.b_2 pair;
                if (key instanceof String && value instanceof String) {
                    pair = new y4.b_2(key, value);
                } else {
                    pair = null;
                }
                if (pair != null) {
                    pairs.add(pair);
                }
            }
            headers = z4.o_2.k0(pairs);
        } else {
            headers = null;
        }
        if (headers == null) {
            headers = m_2.n;
        }
        p4.a_2 requestProperties = httpFactory.n;
        synchronized (requestProperties) {
            requestProperties.p = null;
            ((HashMap) requestProperties.o).clear();
            ((HashMap) requestProperties.o).putAll(headers);
        }
        if (!headers.isEmpty()) {
            Log.i(tag, "open httpHeaders=" + headers.keySet());
        }
    }

    /**
     * Each call rebuilds the whole style. A colour left out returns to its default: text -1
     * (0xFFFFFFFF), background -16777216 (0xFF000000). Edge value 1 with the outline colour is
     * used only when outlineArgb is given, otherwise 0. Font size differs: when left out, the
     * previous size stays. Unit 2 is sp, so sizes follow the system font scale.
     */
    private final void applySubtitleStyle(Integer colorArgb, Double fontSize, Boolean bold, Integer backgroundArgb,
            Integer outlineArgb) {
        this.subtitleView.setStyle(new w2.e_2(colorArgb != null ? colorArgb.intValue() : -1,
                backgroundArgb != null ? backgroundArgb.intValue() : -16777216, 0, outlineArgb != null ? 1 : 0,
                outlineArgb != null ? outlineArgb.intValue() : -1,
                j5.i_2.a(bold, Boolean.TRUE) ? Typeface.DEFAULT_BOLD : null));
        if (fontSize != null) {
            double size = fontSize.doubleValue();
            SubtitleView subtitleView = this.subtitleView;
            Context viewContext = subtitleView.getContext();
            float textSizePx = TypedValue.applyDimension(2, (float) size,
                    (viewContext == null ? Resources.getSystem() : viewContext.getResources()).getDisplayMetrics());
            subtitleView.p = 2;
            subtitleView.q = textSizePx;
            subtitleView.a();
        }
    }

    /**
     * Short codec names for the track list. Unlisted MIME types fall back to the format's codecs
     * string, then to a name derived from the MIME type, then to null.
     */
    private final String audioCodec(m0.t_2 format) {
        String mimeType = format.o;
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
        String codecs = format.k;
        if (codecs == null) {
            String sampleMime = format.o;
            if (sampleMime != null) {
                return n5.i_2.X(sampleMime, '/');
            }
            return null;
        }
        return codecs;
    }

    /**
     * Holds one override per audio track, keyed by the same "group:track" ids sent to Dart, in
     * track order. recoverFromAudioFailure picks its fallback in this order. An empty result
     * leaves the previous map in place.
     */
    private final void cacheAudioOverrides() {
        Map overrides = new LinkedHashMap<>();
        s3.a_2 groups = ((d0_2) player).F().a.listIterator(0);
        int groupIndex = 0;
        while (groups.hasNext()) {
            m0.s1_2 group = (m0.s1_2) groups.next();
            if (group.b.c == 1) {
                int length = group.a;
                for (int trackIndex = 0; trackIndex < length; trackIndex++) {
                    overrides.put(groupIndex + ":" + trackIndex, new n1_2(group.b, s3.m0_2.n(trackIndex)));
                }
                groupIndex++;
            }
        }
        if (!overrides.isEmpty()) {
            audioOverrides = overrides;
        }
    }

    /**
     * Answers result exactly once. It answers with JPEG bytes, or with null when released, when
     * the surface has no size or is invalid, or when copying or encoding fails. Width is maxWidth
     * (at least 1), capped at the view's width, and height follows the view's aspect with a
     * minimum of 1. For example, a 1920×1080 view with maxWidth 640 gives 640×360.
     */
    private final void captureFrame(int maxWidth, r_2 result) {
        int width = surfaceView.getWidth();
        int height = surfaceView.getHeight();
        if (!released && width > 0 && height > 0 && surfaceView.getHolder().getSurface().isValid()) {
            int targetWidth = Math.min(width, maxWidth < 1 ? 1 : maxWidth);
            Bitmap bitmap = Bitmap.createBitmap(targetWidth,
                    Math.max(1, Math.round((float) height * targetWidth / width)), Bitmap.Config.ARGB_8888);
            try {
                // PixelCopy throws IllegalArgumentException for an invalid surface, which the
                // catch below handles. The callback runs on main.
                PixelCopy.request(surfaceView, bitmap,
                        copyResult -> captureFrame$lambda$14(this, bitmap, result, copyResult), main);
                return;
            } catch (IllegalArgumentException e) {
                Log.i(tag, "captureFrame: surface invalid (" + e.getMessage() + ")");
                bitmap.recycle();
                result.c(null);
                return;
            }
        }
        result.c(null);
    }

    /**
     * PixelCopy result 0 is success. Any other code recycles the bitmap and answers null.
     */
    private static final void captureFrame$lambda$14(ExoVideoPlatformView view, Bitmap bitmap, r_2 result,
            int copyResult) {
        if (copyResult != 0) {
            Log.i(view.tag, "captureFrame: PixelCopy failed (" + copyResult + ")");
            bitmap.recycle();
            result.c(null);
            return;
        }
        // JPEG encoding happens off the main thread
        new Thread(() -> captureFrame$lambda$14$lambda$13(bitmap, view, result), "exo-frame-capture").start();
    }

    /**
     * The bitmap is recycled right after encoding. The reply is posted back to main because
     * Flutter channel replies belong on the platform thread.
     */
    private static final void captureFrame$lambda$14$lambda$13(Bitmap bitmap, ExoVideoPlatformView view,
            r_2 result) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        bitmap.recycle();
        view.main.post(() -> captureFrame$lambda$14$lambda$13$lambda$12(result, compressed, stream));
    }

    private static final void captureFrame$lambda$14$lambda$13$lambda$12(r_2 result, boolean compressed,
            ByteArrayOutputStream stream) {
        result.c(compressed ? stream.toByteArray() : null);
    }

    /**
     * Returns the id of the first track with its e flag set, or null when there is none.
     */
    private final String currentTrackId(int trackType) {
        s3.a_2 groups = ((d0_2) player).F().a.listIterator(0);
        int groupIndex = 0;
        while (groups.hasNext()) {
            m0.s1_2 group = (m0.s1_2) groups.next();
            if (group.b.c == trackType) {
                int length = group.a;
                for (int trackIndex = 0; trackIndex < length; trackIndex++) {
                    if (group.e[trackIndex]) {
                        return groupIndex + ":" + trackIndex;
                    }
                }
                groupIndex++;
            }
        }
        return null;
    }

    // Stereo downmix matrices for 7 and 8 channel input; other layouts use the default mapping.
    private final p_2 downmixProcessor() {
        // 0.7071 is 1/√2, about −3 dB, so a channel split to both outputs keeps roughly its power.
        // There are two coefficients per input channel: 16 for 8 channels and 14 for 7.
        float[] eightChannelMatrix = {1.0F, 0.0F, 0.0F, 1.0F, 0.7071F, 0.7071F, 0.0F, 0.0F, 0.7071F, 0.0F, 0.0F,
                0.7071F, 0.7071F, 0.0F, 0.0F, 0.7071F};
        float[] sevenChannelMatrix = {1.0F, 0.0F, 0.0F, 1.0F, 0.7071F, 0.7071F, 0.0F, 0.0F, 0.7071F, 0.0F, 0.0F,
                0.7071F, 0.5F, 0.5F};
        p_2 processor = new p_2();
        n0.q_2 mono = n0.q_2.a(1, 1);
        int monoKey = mono.a;
        SparseArray matrices = processor.i;
        matrices.put(monoKey, mono);
        n0.q_2 stereo = n0.q_2.a(2, 2);
        matrices.put(stereo.a, stereo);
        for (int channels = 3; channels < 7; channels++) {
            n0.q_2 matrix = n0.q_2.a(channels, 2);
            matrices.put(matrix.a, matrix);
        }
        n0.q_2 sevenChannels = new n0.q_2(7, 2, sevenChannelMatrix);
        matrices.put(sevenChannels.a, sevenChannels);
        n0.q_2 eightChannels = new n0.q_2(8, 2, eightChannelMatrix);
        matrices.put(eightChannels.a, eightChannels);
        return processor;
    }

    /**
     * Events are posted to main. released is checked both when posting and when the post runs,
     * since release() can happen in between. With no sink, before onListen or after onCancel, the
     * event is dropped.
     */
    private final void emit(Map<String, ? extends Object> event) {
        if (!released) {
            p4.h_2 eventSink = this.eventSink;
            if (eventSink != null) {
                main.post(() -> emit$lambda$20$lambda$19(this, eventSink, event));
            }
        }
    }

    private static final void emit$lambda$20$lambda$19(ExoVideoPlatformView view, p4.h_2 eventSink, Map event) {
        if (!view.released) {
            p4.i_2 sink = (p4.i_2) eventSink;
            a3.b_2 streamHandler = sink.b;
            if (!sink.a.get() && ((AtomicReference) streamHandler.o).get() == sink) {
                p4.k_2 channel = (p4.k_2) streamHandler.q;
                channel.a.n(channel.b, channel.c.a(event));
            }
        }
    }

    /**
     * Only decoder init (4001), decoder query (4002) and unsupported format (4005) errors with the
     * further checks below count. Anything else takes the normal finish path.
     */
    private final boolean isAudioDecoderError(v0_2 error) {
        int errorCode = error.n;
        if (errorCode == 4001 || errorCode == 4002 || errorCode == 4005) {
            u0.j_2 playbackException;
            if (error instanceof u0.j_2) {
                playbackException = (u0.j_2) error;
            } else {
                playbackException = null;
            }
            if (playbackException != null && playbackException.w == 1) {
                m0.t_2 rendererFormat = playbackException.z;
                if (s0_2.i(rendererFormat != null ? rendererFormat.o : null)) {
                    return true;
                }
            }
        }
        return false;
    }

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
     * Only these encoded formats have a preference; any other format returns false. A listed
     * format counts as disabled unless audioPassthrough sets its key to true, so with no map every
     * listed format is disabled. DTS and DTS LBR share "dts", while DTS-HD uses "dtsHd". Not
     * private, because the audio renderer from makeRenderersFactory is given this view.
     */
    final boolean isPassthroughDisabled(m0.t_2 format) {
        String mimeType = format.o;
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
     * The precacher fills a byte range of a single URL. So only http URLs qualify, and HLS (.m3u8)
     * and DASH (.mpd) manifests are excluded, matched on the lowercased part before '?'.
     */
    private final boolean isPrecacheable(String url) {
        if (n5.i_2.V(0, 0, 4, url, "http", true)) {
            String path = n5.i_2.a0(url, '?').toLowerCase(Locale.ROOT);
            if (!n5.i_2.Q(path, ".m3u8", false) && !n5.i_2.Q(path, ".mpd", false)) {
                return true;
            }
        }
        return false;
    }

    private static final Thread janitor$lambda$28(Runnable runnable) {
        Thread thread = new Thread(runnable, "exo-cache-janitor");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Every key in the shared cache except the one being opened is dropped on each open, so bytes
     * of only one file are held at a time. When this view has no disk cache, keepKey is null and
     * even this key is dropped. This also applies to a shared cache that another view created. The
     * key set is copied under the cache's lock so it is not read while another thread changes it.
     */
    private final void keepOnlyCacheOf(String openKey) {
        s_2 cache = Companion.sharedCacheOrNull();
        if (cache != null) {
            String keepKey = mediaCache == null ? null : openKey;
            Iterable keys;
            synchronized (cache) {
                keys = new HashSet<>(((HashMap) cache.c.a).keySet());
            }
            ArrayList victims = new ArrayList<>();
            for (Object key : keys) {
                if (!j5.i_2.a((String) key, keepKey)) {
                    victims.add(key);
                }
            }
            if (!victims.isEmpty()) {
                Log.i(tag, "[cache] open \u2192 dropped " + victims.size() + " other key(s)");
                Companion.dropKeysInBackground(cache, victims);
            }
            if (keepKey != null) {
                long reusedMb = cache.g(0L, -1L, keepKey) / 1048576;
                if (reusedMb > 0L) {
                    Log.i(tag, "[cache] reuse " + reusedMb + "MB of this file");
                }
            }
        }
    }

    /**
     * Called every 10th tick. With a precacher and a known length, the cache's byte count is
     * turned into time. For example, 400,000,000 bytes ahead in a 4,000,000,000-byte, 7,200,000 ms
     * file is 720,000 ms, so at position 1,800,000 ms the bar reaches 2,520 s.
     */
    private final void logCacheSize() {
        s_2 mediaCache = this.mediaCache;
        if (mediaCache == null) {
            return;
        }
        long usedBytes;
        synchronized (mediaCache) {
            usedBytes = mediaCache.i;
        }
        long mb = 1048576;
        long usedMb = usedBytes / mb;
        long capMb = cacheCapBytes / mb;
        if (precacher != null) {
            long contentLengthBytes = this.contentLengthBytes;
            long aheadMs = 0L;
            if (contentLengthBytes > 0L && this.currentKey.length() > 0) {
                String currentKey = this.currentKey;
                long aheadBytes = mediaCache.h(playByteSnapshot, cacheForwardBytes, currentKey);
                if (aheadBytes < 0L) {
                    aheadBytes = 0L;
                }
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
     * Decoder fallback is enabled, so another decoder can be tried when one fails to initialise.
     */
    private final u0.h_2 makeRenderersFactory() {
        u0.h_2 renderersFactory = new u0.h_2(context) {
            @Override
            public void buildAudioRenderers(Context context, int extensionRendererMode,
                    MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, y_2 audioSink,
                    Handler eventHandler, w0.t_2 eventListener, ArrayList<m1_2> out) {
                super.buildAudioRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback,
                        audioSink, eventHandler, eventListener, out);
                int size = out.size();
                int audioIndex = 0;
                int position = 0;
                // audioIndex ends at the position of the first t0_2 in out, or at -1 when there is
                // none, which leaves the list unchanged.
                while (true) {
                    if (position >= size) {
                        audioIndex = -1;
                        break;
                    }
                    m1_2 renderer = out.get(position);
                    position++;
                    if (renderer instanceof t0_2) {
                        break;
                    }
                    audioIndex++;
                }
                // Swap the default audio renderer for the passthrough-aware one
                if (audioIndex >= 0) {
                    out.set(audioIndex,
                            new ExoVideoPlatformView$makeRenderersFactory$1$buildAudioRenderers$1(context,
                            mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, audioSink,
                            ExoVideoPlatformView.this));
                }
            }

            @Override
            public y_2 buildAudioSink(Context context, boolean enableFloatOutput,
                    boolean enableAudioTrackPlaybackParams) {
                n0_2 sinkBuilder = new n0_2(context);
                n_2[] processors = {ExoVideoPlatformView.this.downmixProcessor()};
                sinkBuilder.c = new a3.b_2(processors);
                sinkBuilder.d = enableFloatOutput;
                sinkBuilder.e = enableAudioTrackPlaybackParams;
                return sinkBuilder.a();
            }
        }.setEnableDecoderFallback(true).setExtensionRendererMode(1);
        return renderersFactory;
    }

    /**
     * While parked at an item boundary with a next item queued, a play request re-sends "finish"
     * rather than playing on. It returns true when it did, and the caller then skips play.
     */
    private final boolean maybeRefireBoundaryFinish() {
        if (pausedAtItemBoundary && queuedNextUrl != null) {
            Log.i(tag, "[preload] resume at item boundary \u2192 re-emit finish");
            emit(z4.o_2.i0(new y4.b_2("type", "finish"), new y4.b_2("error", null)));
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive. dfxp and ttml fall through to TTML. Unknown or null gives null.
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
     * A cold open clears all preload state first, so no queued item can be advanced to later. It
     * also clears failedAudioIds, so an earlier file's failures don't hide tracks. lastPositionMs
     * starts at startMs, the position audio recovery uses before the first tick. viewReady stays
     * false until this item renders a frame.
     */
    private final void openUrl(String url, long startMs, List<? extends Map<String, ? extends Object>> subs,
            String cacheKey) {
        Log.i(tag, "open url=" + url + " startMs=" + startMs + " subs=" + subs.size());
        List noSubUrls = z4.l.n;
        queuedNextUrl = null;
        queuedNextSubUrls = noSubUrls;
        queuedNextStartMs = 0L;
        queuedNextCacheKey = null;
        ((d0_2) this.player).s1(false);
        ((d0_2) this.player).t1(u0.l.b);
        pausedAtItemBoundary = false;
        failedAudioIds.clear();
        this.lastPositionMs = startMs;
        m0.a0_2 clippingBuilder = new m0.a0_2();
        m0.d0_2 drmBuilder = new m0.d0_2();
        List streamKeys = Collections.EMPTY_LIST;
        w1_2 emptyImmutableList = w1_2.r;
        f0_2 liveBuilder = new f0_2();
        i0_2 requestMetadata = i0_2.d;
        Uri uri = Uri.parse(url);
        s3.m0_2 subtitleList = s3.m0_2.j(subtitleConfigs(subs));
        e3.a_2.u(drmBuilder.b == null || drmBuilder.a != null);
        m0.h0 localConfig;
        if (uri != null) {
            localConfig = new m0.h0(uri, null, drmBuilder.a != null ? new m0.e0_2(drmBuilder) : null, null,
                    streamKeys, cacheKey, subtitleList, -9223372036854775807L);
        } else {
            localConfig = null;
        }
        m0_2 mediaItem = new m0_2("", new c0_2(clippingBuilder), localConfig, new g0_2(liveBuilder), p0_2.L,
                requestMetadata);
        ((a3.t_2) this.player).x0(mediaItem, startMs);
        ((d0_2) this.player).b();
        ((d0_2) this.player).h(true);
        viewReady = false;
        startForwardPrecache(url, cacheKey);
        sendState();
    }

    /**
     * An id without ':', with non-numeric parts, or past the groups of that type is ignored, and
     * no tracks event is sent. Only a match sends tracks.
     */
    private final void overrideTrack(int trackType, String id) {
        int sep = n5.i_2.U(id, ':');
        if (sep >= 0) {
            String groupPart = id.substring(0, sep);
            Integer groupNumber = n5.i_2.b0(groupPart);
            if (groupNumber != null) {
                int wantedGroup = groupNumber;
                String trackPart = id.substring(sep + 1);
                Integer trackNumber = n5.i_2.b0(trackPart);
                if (trackNumber != null) {
                    s3.a_2 groups = ((d0_2) player).F().a.listIterator(0);
                    int groupIndex = 0;
                    while (groups.hasNext()) {
                        m0.s1_2 group = (m0.s1_2) groups.next();
                        if (group.b.c == trackType) {
                            if (groupIndex == wantedGroup) {
                                g1.q_2 trackSelector = this.trackSelector;
                                g1.l parameters = trackSelector.j();
                                g1.k_2 parametersBuilder = new g1.k_2(parameters);
                                parametersBuilder.k(trackType, false);
                                parametersBuilder.j(new n1_2(group.b, s3.m0_2.n(trackNumber)));
                                trackSelector.b(new g1.l(parametersBuilder));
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
     * A non-list gives an empty list, and entries that are not maps are dropped.
     */
    private final List<Map<String, Object>> parseSubs(Object raw) {
        List rawList = raw instanceof List ? (List) raw : null;
        if (rawList == null) {
            List emptyList = z4.l.n;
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
     * Applies only to timeout (1003) and audio track init or write errors (5001, 5002), and only
     * while the audio format is a passthrough format the user has enabled. Then the message names
     * the format and where to turn it off. Otherwise it returns null, and the caller uses the
     * error's own message.
     */
    private final String passthroughStallMessage(v0_2 error) {
        int errorCode = error.n;
        if (errorCode != 1003 && errorCode != 5001 && errorCode != 5002) {
            return null;
        }
        d0_2 player = (d0_2) this.player;
        player.A1();
        m0.t_2 audioFormat = player.W;
        if (audioFormat == null) {
            return null;
        }
        if (isPassthroughDisabled(audioFormat)) {
            return null;
        }
        String mimeType = audioFormat.o;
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
     * The failing audio track is added to failedAudioIds, and the first id in audioOverrides order
     * that has not failed is forced. Once all have failed, audio is disabled and video goes on
     * alone. lastPositionMs, updated every tick, is the position handed back to the player. It
     * always returns true, so errors that reach here never reach Dart.
     */
    private final boolean recoverFromAudioFailure() {
        String failing = currentTrackId(1);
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
        g1.l parameters = trackSelector.j();
        g1.k_2 parametersBuilder = new g1.k_2(parameters);
        if (fallback != null) {
            Log.w(tag, "audio decoder failed; falling back to audio track ".concat(fallback));
            parametersBuilder.k(1, false);
            Map<String, n1_2> audioOverrides = this.audioOverrides;
            n1_2 override = audioOverrides.get(fallback);
            if (override == null && !audioOverrides.containsKey(fallback)) {
                throw new NoSuchElementException("Key " + fallback + " is missing in the map.");
            }
            parametersBuilder.j(override);
        } else {
            Log.w(tag, "no playable audio track; continuing with video only");
            parametersBuilder.h();
            parametersBuilder.k(1, true);
        }
        trackSelector.b(new g1.l(parametersBuilder));
        ((a3.t_2) this.player).X0(this.lastPositionMs, 5);
        ((d0_2) this.player).b();
        ((d0_2) this.player).h(true);
        return true;
    }

    /**
     * Runs once; released turns later calls, from dispose() or the "dispose" method, into no-ops.
     * The precacher is stopped first, so it starts no new write for keys that are dropped below.
     * The tick and channels are detached so nothing more reaches Dart.
     */
    private final void release() {
        if (!released) {
            released = true;
            ForwardPreCacher precacher = this.precacher;
            if (precacher != null) {
                precacher.shutdown();
            }
            this.precacher = null;
            container.setKeepScreenOn(false);
            main.removeCallbacks(progressTick);
            methodChannel.b(null);
            eventChannel.a(null);
            eventSink = null;
            ((d0_2) this.player).t(this);
            // Any failure while ending the session is dropped, and mediaSession is cleared either
            // way.
            try {
                a0_2 mediaSession = this.mediaSession;
                if (mediaSession != null) {
                    try {
                        synchronized (a0_2.b) {
                            a0_2.c.remove(mediaSession.a.i);
                        }
                        mediaSession.a.r();
                    } catch (Exception e) {
                        // the session is gone either way
                    }
                }
            } catch (Throwable e) {
                a.a_2.l(e);
            }
            this.mediaSession = null;
            // Player teardown
            d0_2 exoPlayer = (d0_2) this.player;
            StringBuilder builder = new StringBuilder("Release ")
                    .append(Integer.toHexString(System.identityHashCode(exoPlayer))).append(" [AndroidXMedia3/1.10.1] [")
                    .append(p0.n0_2.a_3).append("] [");
            String registeredModules;
            synchronized (m0.n0_2.class) {
                registeredModules = m0.n0_2.b;
            }
            p0.b_2.g("ExoPlayerImpl", builder.append(registeredModules).append("]").toString());
            exoPlayer.A1();
            exoPlayer.y.e(false);
            exoPlayer.z.c(false);
            exoPlayer.A.c(false);
            a3.b_2 deviceIdListener = exoPlayer.E;
            if (deviceIdListener != null && Build.VERSION.SDK_INT >= 34) {
                Context listenerContext = (Context) ((WeakReference) deviceIdListener.p).get();
                if (listenerContext != null) {
                    listenerContext.unregisterDeviceIdChangeListener((b0_2) deviceIdListener.o);
                }
            }
            p0.f0_2 noisyReceiver = exoPlayer.D;
            noisyReceiver.f.a.removeCallbacksAndMessages(null);
            noisyReceiver.a.t(noisyReceiver.b);
            l0_2 internalPlayer = exoPlayer.l_2;
            boolean releasedCleanly;
            // If the internal thread was already released or is no longer alive, teardown counts
            // as clean without waiting.
            if (!internalPlayer.W && internalPlayer.w.getThread().isAlive()) {
                internalPlayer.W = true;
                p0.i_2 releaseCondition = new p0.i_2(internalPlayer.C);
                internalPlayer.u.c(7, releaseCondition).b();
                releasedCleanly = releaseCondition.b(internalPlayer.H);
            } else {
                releasedCleanly = true;
            }
            if (!releasedCleanly) {
                exoPlayer.m.e(10, new r2.d_2(5));
            }
            exoPlayer.m.d();
            exoPlayer.j.a.removeCallbacksAndMessages(null);
            h1.d_2 bandwidthMeter = exoPlayer.u;
            v0.d_2 analyticsListener = exoPlayer.s;
            CopyOnWriteArrayList bandwidthListeners = (CopyOnWriteArrayList) ((h1.g_2) bandwidthMeter).c.o;
            for (h1.c_2 listener : (CopyOnWriteArrayList<h1.c_2>) bandwidthListeners) {
                if (listener.b == analyticsListener) {
                    listener.c = true;
                    bandwidthListeners.remove(listener);
                }
            }
            g1_2 playbackInfo = exoPlayer.s0;
            if (playbackInfo.p) {
                exoPlayer.s0 = playbackInfo.a();
            }
            g1_2 idleInfo = d0_2.k1(exoPlayer.s0, 1);
            exoPlayer.s0 = idleInfo;
            g1_2 resetInfo = idleInfo.c(idleInfo.b);
            exoPlayer.s0 = resetInfo;
            resetInfo.q = resetInfo.s;
            exoPlayer.s0.r = 0L;
            v0.d_2 analyticsCollector = exoPlayer.s;
            j0_2 analyticsHandler = analyticsCollector.u;
            analyticsHandler.e(new androidx.lifecycle.k_2(16, analyticsCollector));
            exoPlayer.p1();
            Surface surface = exoPlayer.Y;
            if (surface != null) {
                surface.release();
                exoPlayer.Y = null;
            }
            exoPlayer.h0 = o0.c_2.d;
            exoPlayer.l0 = true;
            // Drop what this view wrote, except a complete entry of the latest open that may be reopened
            s_2 mediaCache = this.mediaCache;
            if (mediaCache != null) {
                String keepKey = this.currentKey;
                // The entry is kept only when all of these hold: the key came from Dart, it is
                // non-empty, both content length and duration are known, and no view has opened
                // anything since this view's last open. In every other case keepKey is null and
                // every key this view wrote is dropped.
                if (!currentKeyFromDart || keepKey.length() == 0 || contentLengthBytes <= 0L
                        || durationMsSnapshot <= 0L || !Companion.isLatestOpen(openNumber)) {
                    keepKey = null;
                }
                ArrayList victims = new ArrayList<>();
                for (String key : this.writtenKeys) {
                    if (!j5.i_2.a(key, keepKey)) {
                        victims.add(key);
                    }
                }
                Companion.dropKeysInBackground(mediaCache, victims);
                if (keepKey != null) {
                    long keptBytes = mediaCache.g(0L, contentLengthBytes, keepKey);
                    if (keptBytes > 0L) {
                        Log.i(tag, "[cache] keep " + keptBytes / 1048576 + "MB for a return to the same file");
                    }
                }
            }
        }
    }

    /**
     * "__off__" disables the whole text type instead of selecting a track.
     */
    private final void selectSubtitle(String id) {
        if (j5.i_2.a(id, "__off__")) {
            g1.q_2 trackSelector = this.trackSelector;
            g1.l parameters = trackSelector.j();
            g1.k_2 parametersBuilder = new g1.k_2(parameters);
            parametersBuilder.k(3, true);
            trackSelector.b(new g1.l(parametersBuilder));
            sendTracks();
            return;
        }
        overrideTrack(3, id);
    }

    /**
     * The first call only records a sample, because netSampleAtMs is still 0. Later calls report
     * bytes per second since the previous call, e.g. 3,000,000 bytes over 1,000 ms gives
     * 3,000,000. elapsedRealtime is monotonic, and the guard skips a zero interval.
     */
    private final void sendNetSpeed() {
        long now = SystemClock.elapsedRealtime();
        long bytes = networkBytes.get();
        long netSampleAtMs = this.netSampleAtMs;
        long elapsedMs = now - netSampleAtMs;
        if (netSampleAtMs > 0L && elapsedMs > 0L) {
            long bytesPerSecond = (bytes - netSampleBytes) * 1000L / elapsedMs;
            emit(z4.o_2.i0(new y4.b_2("type", "netSpeed"), new y4.b_2("bytesPerSecond", bytesPerSecond)));
        }
        netSampleBytes = bytes;
        this.netSampleAtMs = now;
    }

    /**
     * Runs every 500 ms from progressTick and once on listen. A negative position is reported as
     * 0, and an unknown duration as total 0.
     */
    private final void sendProgress() {
        long pos = ((d0_2) player).K0();
        if (pos < 0L) {
            pos = 0L;
        }
        lastPositionMs = pos;
        long duration = ((d0_2) player).getDuration();
        double total = duration != -9223372036854775807L && duration >= 0L ? duration / 1000.0 : 0.0;
        emit(z4.o_2.i0(new y4.b_2("type", "progress"), new y4.b_2("current", pos / 1000.0),
                new y4.b_2("total", total)));
        // Snapshots are refreshed before the buffer value below, which reads them.
        updateCacheSnapshots(pos, duration);
        long playable = ((d0_2) player).u();
        if (playable < 0L) {
            playable = 0L;
        }
        s_2 mediaCache = this.mediaCache;
        // With a disk cache, the buffer value also counts the cache's byte count ahead of the play
        // byte, scaled to time by duration / content length, and the further of the two is
        // reported. For example, 400,000,000 bytes in a 4,000,000,000-byte, 7,200,000 ms file adds
        // 720,000 ms to the position.
        if (mediaCache != null && this.currentKey.length() > 0 && contentLengthBytes > 0L && durationMsSnapshot > 0L) {
            String currentKey = this.currentKey;
            long aheadBytes = mediaCache.h(playByteSnapshot, cacheForwardBytes, currentKey);
            playable = Math.max(playable,
                    (aheadBytes >= 0L ? aheadBytes : 0L) * durationMsSnapshot / contentLengthBytes + pos);
        }
        emit(z4.o_2.i0(new y4.b_2("type", "buffer"), new y4.b_2("playable", playable / 1000.0)));
    }

    private final void sendState() {
        emit(z4.o_2.i0(new y4.b_2("type", "state"), new y4.b_2("state", stateString()),
                new y4.b_2("playing", ((d0_2) player).w()), new y4.b_2("viewReady", viewReady)));
    }

    private final void sendTracks() {
        cacheAudioOverrides();
        emit(z4.o_2.i0(new y4.b_2("type", "tracks"), new y4.b_2("audio", trackMaps(1)),
                new y4.b_2("subtitle", trackMaps(3)), new y4.b_2("currentAudioId", currentTrackId(1)),
                new y4.b_2("currentSubtitleId", currentTrackId(3))));
    }

    /**
     * A failure is logged and swallowed, and the method call still answers null.
     */
    private final void setTunneling(boolean enable) {
        try {
            g1.q_2 trackSelector = this.trackSelector;
            g1.l parameters = trackSelector.j();
            g1.k_2 parametersBuilder = new g1.k_2(parameters);
            parametersBuilder.P = enable;
            trackSelector.b(new g1.l(parametersBuilder));
            Log.i(tag, "tunneling set to " + enable);
        } catch (Exception e) {
            Log.e(tag, "setTunneling(" + enable + ") failed", e);
        }
    }

    private final void startForwardPrecache(String url, String cacheKey) {
        // The old precacher is stopped first, so its thread stops writing for the old key.
        ForwardPreCacher precacher = this.precacher;
        if (precacher != null) {
            precacher.shutdown();
        }
        this.precacher = null;
        // With no cacheKey, the URL string itself is the key. currentKeyFromDart records which
        // case applied, because release() keeps bytes only for a Dart-supplied key.
        String key = cacheKey == null ? url : cacheKey;
        // The open is registered before other keys are dropped. That way, drops already waiting on
        // the janitor from earlier opens or releases skip this key while it is the latest one.
        openNumber = Companion.noteOpen(key);
        keepOnlyCacheOf(key);
        currentKey = key;
        currentKeyFromDart = cacheKey != null;
        // The length and play-byte snapshot belong to the previous file. They are reset so the
        // precacher and evictor don't apply its byte positions to the new key. contentLengthBytes
        // stays -1 until a probe finds a length.
        contentLengthBytes = -1L;
        playByteSnapshot = 0L;
        ForwardWindowCacheEvictor mediaEvictor = this.mediaEvictor;
        if (mediaEvictor != null) {
            mediaEvictor.setPlayHeadBytes(0L);
        }
        s_2 mediaCache = this.mediaCache;
        // Precaching needs a disk cache, a positive forward window and a single-file http URL.
        // Only keys that got a precacher enter writtenKeys, and only those are dropped by
        // release().
        if (mediaCache != null && this.cacheForwardBytes > 0L && isPrecacheable(url)) {
            writtenKeys.add(key);
            s0.g_2 upstreamFactory = this.upstreamFactory;
            Uri uri = Uri.parse(url);
            long cacheForwardBytes = this.cacheForwardBytes;
            ForwardPreCacher cacher = new ForwardPreCacher(mediaCache, upstreamFactory, uri, key, cacheForwardBytes);
            cacher.start();
            this.precacher = cacher;
        }
    }

    /**
     * State 1 and any unknown value map to "opening", 2 to buffering, 3 to playing or paused
     * depending on w(), and 4 to ended.
     */
    private final String stateString() {
        int state = ((d0_2) player).C();
        if (state != 1) {
            if (state != 2) {
                if (state != 3) {
                    if (state != 4) {
                        return "opening";
                    }
                    return "ended";
                }
                if (((d0_2) player).w()) {
                    return "playing";
                }
                return "paused";
            }
            return "buffering";
        }
        return "opening";
    }

    /**
     * Entries without a non-empty url are skipped. The MIME type comes from "format", else from a
     * lookup derived from the URL, else SubRip.
     */
    private final List<m0.l0_2> subtitleConfigs(List<? extends Map<String, ? extends Object>> subs) {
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
                    k0_2 configBuilder = new k0_2(Uri.parse(url));
                    Object rawFormat = sub.get("format");
                    String mimeType = mimeFromFormat(rawFormat instanceof String ? (String) rawFormat : null);
                    if (mimeType == null) {
                        mimeType = mimeFromFormat(n5.i_2.Z(n5.i_2.a0(url, '?'), '.', ""));
                        if (mimeType == null) {
                            mimeType = "application/x-subrip";
                        }
                    }
                    configBuilder.d = s0_2.n(mimeType);
                    Object language = sub.get("language");
                    configBuilder.e = language instanceof String ? (String) language : null;
                    Object label = sub.get("label");
                    configBuilder.f = label instanceof String ? (String) label : null;
                    config = new m0.l0_2(configBuilder);
                }
            }
            if (config != null) {
                configs.add(config);
            }
        }
        return configs;
    }

    /**
     * Used to match a preload with the open that follows. The lists are compared with equality, so
     * order and duplicates count.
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
     * Ids are "group:track", where group counts only groups of the requested type. For example,
     * groups video, audio(2), text, audio(1) give audio ids 0:0, 0:1, 1:0 and subtitle id 0:0.
     * trackMaps, currentTrackId, overrideTrack and cacheAudioOverrides must all count the same
     * way. A channel count or bitrate of -1 means unknown and is sent as null.
     */
    private final List<Map<String, Object>> trackMaps(int trackType) {
        ArrayList<Map<String, Object>> tracks = new ArrayList<>();
        s3.a_2 groups = ((d0_2) player).F().a.listIterator(0);
        int groupIndex = 0;
        while (groups.hasNext()) {
            m0.s1_2 group = (m0.s1_2) groups.next();
            if (group.b.c == trackType) {
                int length = group.a;
                for (int trackIndex = 0; trackIndex < length; trackIndex++) {
                    m0.t_2 format = group.b.d[trackIndex];
                    int channelCount = format.G;
                    Integer channels = channelCount != -1 ? Integer.valueOf(channelCount) : null;
                    int bitrateValue = format.j;
                    Integer bitrate = bitrateValue != -1 ? Integer.valueOf(bitrateValue) : null;
                    tracks.add(z4.o_2.i0(new y4.b_2("id", groupIndex + ":" + trackIndex),
                            new y4.b_2("language", format.d), new y4.b_2("title", format.b),
                            new y4.b_2("isImage", isImageSubtitle(format.o)),
                            new y4.b_2("codec", audioCodec(format)), new y4.b_2("channels", channels),
                            new y4.b_2("bitrate", bitrate)));
                }
                groupIndex++;
            }
        }
        return tracks;
    }

    /**
     * Runs only with a disk cache. Duration 0 means unknown; an unset duration
     * (-9223372036854775807) or a negative one is stored as 0. The play byte is a linear estimate
     * that assumes a constant bitrate: contentLength × pos / duration. For example, a
     * 4,000,000,000-byte file of 7,200,000 ms at 1,800,000 ms gives 1,000,000,000. While length or
     * duration is unknown, the previous play byte stays.
     */
    private final void updateCacheSnapshots(long posMs, long durationMs) {
        if (mediaCache != null) {
            this.durationMsSnapshot = durationMs == -9223372036854775807L || durationMs < 0L ? 0L : durationMs;
            long contentLengthBytes = this.contentLengthBytes;
            long durationMsSnapshot = this.durationMsSnapshot;
            if (contentLengthBytes > 0L && durationMsSnapshot > 0L) {
                long playByte = playByteSnapshot = e3.a_2.z(
                        (long) ((double) contentLengthBytes * posMs / durationMsSnapshot), contentLengthBytes);
                // The evictor gets the same estimate, so eviction and the precacher work from one
                // play position.
                ForwardWindowCacheEvictor mediaEvictor = this.mediaEvictor;
                if (mediaEvictor != null) {
                    mediaEvictor.setPlayHeadBytes(playByte);
                }
            }
        }
    }

    /**
     * The screen stays on only while w() is true and the state is neither 1 nor 4. release() also
     * turns it off.
     */
    private final void updateKeepScreenOn() {
        View container = this.container;
        boolean keepOn;
        if (((d0_2) player).w()) {
            int state = ((d0_2) player).C();
            keepOn = true;
            if (state == 1 || ((d0_2) player).C() == 4) {
                keepOn = false;
            }
        } else {
            keepOn = false;
        }
        container.setKeepScreenOn(keepOn);
    }

    @Override
    public void dispose() {
        release();
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void onAudioAttributesChanged(m0.d_2 audioAttributes) {}

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {}

    @Override
    public void onAvailableCommandsChanged(y0_2 availableCommands) {}

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    @Override
    @Deprecated
    public void onCues(List cues) {}

    public void onDeviceInfoChanged(m0.n_2 deviceInfo) {}

    public void onDeviceVolumeChanged(int volume, boolean muted) {}

    @Override
    public void onEvents(c1 player, z0_2 events) {}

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

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        updateKeepScreenOn();
        sendState();
    }

    /**
     * A new listener immediately gets state, progress and tracks, without waiting for the next
     * change or tick.
     */
    @Override
    public void onListen(Object arguments, p4.h_2 eventSink) {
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
     * Reason 1 is an automatic move to the next item. With a next item queued, the player gets the
     * same call the "pause" method uses, and "finish" is reported so Dart chooses via "open"
     * whether to go on.
     */
    @Override
    public void onMediaItemTransition(m0_2 mediaItem, int reason) {
        if (reason == 1 && queuedNextUrl != null) {
            ((d0_2) player).h(false);
            pausedAtItemBoundary = true;
            emit(z4.o_2.i0(new y4.b_2("type", "finish"), new y4.b_2("error", null)));
        }
    }

    @Override
    public void onMediaMetadataChanged(p0_2 mediaMetadata) {}

    @Override
    public void onMetadata(r0_2 metadata) {}

    @Override
    public void onMethodCall(p4.p_2 call, r_2 result) {
        List noSubUrls = z4.l.n;
        String method = call.a;
        switch (method) {
            case "setTunneling": {
                Boolean enabled = (Boolean) call.a("enabled");
                setTunneling(enabled != null ? enabled.booleanValue() : false);
                result.c(null);
                return;
            }
            case "setSubtitleStyle": {
                Number color = (Number) call.a("colorArgb");
                Integer colorArgb = color != null ? Integer.valueOf(color.intValue()) : null;
                Number size = (Number) call.a("fontSize");
                Double fontSize = size != null ? Double.valueOf(size.doubleValue()) : null;
                Boolean bold = (Boolean) call.a("bold");
                Number background = (Number) call.a("backgroundArgb");
                Integer backgroundArgb = background != null ? Integer.valueOf(background.intValue()) : null;
                Number outline = (Number) call.a("outlineArgb");
                Integer outlineArgb = outline != null ? Integer.valueOf(outline.intValue()) : null;
                applySubtitleStyle(colorArgb, fontSize, bold, backgroundArgb, outlineArgb);
                result.c(null);
                return;
            }
            // When playing, this pauses. When not playing and parked at a boundary, finish is
            // re-sent and play is skipped.
            case "playOrPause": {
                if (((d0_2) this.player).w() || !maybeRefireBoundaryFinish()) {
                    d0_2 player = (d0_2) this.player;
                    player.h(!player.w());
                }
                result.c(null);
                return;
            }
            // Any earlier preload is replaced: queue state is reset before the new item is added.
            // Only a precacheable URL is queued. queuedNextUrl is set last, since it marks the
            // queue as valid for "open" and the boundary callbacks.
            case "preloadNext": {
                String url = (String) call.a("url");
                if (url == null) {
                    url = "";
                }
                // Drop anything queued after the current item
                while (((d0_2) this.player).n0().o() > ((d0_2) this.player).W() + 1) {
                    ((a3.t_2) this.player).q0(((d0_2) this.player).n0().o() - 1);
                }
                queuedNextUrl = null;
                queuedNextSubUrls = noSubUrls;
                queuedNextStartMs = 0L;
                this.queuedNextCacheKey = null;
                ((d0_2) this.player).s1(false);
                pausedAtItemBoundary = false;
                if (url.length() > 0 && isPrecacheable(url)) {
                    List<Map<String, Object>> subs = parseSubs(call.a("subtitles"));
                    String cacheKey = (String) call.a("cacheKey");
                    m0.a0_2 clippingBuilder = new m0.a0_2();
                    m0.d0_2 drmBuilder = new m0.d0_2();
                    List streamKeys = Collections.EMPTY_LIST;
                    w1_2 emptyImmutableList = w1_2.r;
                    f0_2 liveBuilder = new f0_2();
                    i0_2 requestMetadata = i0_2.d;
                    Uri uri = Uri.parse(url);
                    s3.m0_2 subtitleList = s3.m0_2.j(subtitleConfigs(subs));
                    e3.a_2.u(drmBuilder.b == null || drmBuilder.a != null);
                    m0.h0 localConfig = uri != null
                            ? new m0.h0(uri, null, drmBuilder.a != null ? new m0.e0_2(drmBuilder) : null, null,
                            streamKeys, cacheKey, subtitleList, -9223372036854775807L) : null;
                    m0_2 mediaItem = new m0_2("", new c0_2(clippingBuilder), localConfig, new g0_2(liveBuilder),
                            p0_2.L, requestMetadata);
                    queuedNextSubUrls = subtitleUrls(subs);
                    this.queuedNextCacheKey = cacheKey;
                    Number playFrom = (Number) call.a("playFrom");
                    long playFromMs = (long) ((playFrom != null ? playFrom.doubleValue() : 0.0) * 1000);
                    // With playFrom, the item is wrapped with the offset in microseconds (ms ×
                    // 1000). For example, playFrom 90.5 gives 90,500 ms and 90,500,000. Without
                    // it, the item is added as it is.
                    if (playFromMs > 0L) {
                        d1.a_2 mediaSource = mediaSourceFactory.c(mediaItem);
                        LiveOffsetMediaSource offsetSource = new LiveOffsetMediaSource(mediaSource, 1000 * playFromMs);
                        d0_2 exoPlayer = (d0_2) this.player;
                        exoPlayer.A1();
                        List sources = Collections.singletonList(offsetSource);
                        exoPlayer.A1();
                        exoPlayer.a1(exoPlayer.p.size(), sources);
                        queuedNextStartMs = playFromMs;
                    } else {
                        ((a3.t_2) this.player).l0(s3.m0_2.n(mediaItem));
                    }
                    ((d0_2) this.player).s1(true);
                    ((d0_2) this.player).t1(new u0.l(10000000L));
                    queuedNextUrl = url;
                    Log.i(tag,
                            "[preload] queued next item for pre-buffer (preload target 10s, from "
                            + queuedNextStartMs + "ms)");
                } else {
                    ((d0_2) this.player).t1(u0.l.b);
                }
                result.c(null);
                return;
            }
            // "fast" tells Dart whether the preloaded item was used. Headers are applied only for
            // a non-empty URL. An empty URL opens nothing and answers fast=false.
            case "open": {
                String url = (String) call.a("url");
                if (url == null) {
                    url = "";
                }
                Number start = (Number) call.a("start");
                double startSeconds = start != null ? start.doubleValue() : 0.0;
                List<Map<String, Object>> subs = parseSubs(call.a("subtitles"));
                String cacheKey = (String) call.a("cacheKey");
                if (url.length() > 0) {
                    applyHttpHeaders(call.a("httpHeaders"));
                }
                // True while an item after the W() index is still in the timeline. Otherwise, a
                // hit needs the player to be on the queued URL already.
                boolean seekInTimeline = ((d0_2) this.player).n0().o() > ((d0_2) this.player).W() + 1;
                m0_2 currentItem = ((a3.t_2) this.player).z();
                m0.h0 localConfig;
                Uri currentUri;
                String currentUrl;
                if (currentItem != null && (localConfig = currentItem.b) != null && (currentUri = localConfig.a) != null) {
                    currentUrl = currentUri.toString();
                } else {
                    currentUrl = null;
                }
                long startMs = (long) (1000 * startSeconds);
                // A hit needs the same URL, the same subtitle URL list in the same order, and the
                // queued item still reachable.
                boolean hit = url.length() > 0 && url.equals(queuedNextUrl)
                        && j5.i_2.a(subtitleUrls(subs), queuedNextSubUrls)
                        && (seekInTimeline || url.equals(currentUrl));
                if (hit) {
                    Log.i(tag,
                            "[preload] open hit \u2192 advance to queued item start=" + startMs + "ms queuedStart="
                            + queuedNextStartMs + "ms");
                    // The queued item was built with the preload's cacheKey, so that key wins over
                    // the one in this call.
                    String queuedNextCacheKey = this.queuedNextCacheKey;
                    if (queuedNextCacheKey != null) {
                        cacheKey = queuedNextCacheKey;
                    }
                    queuedNextUrl = null;
                    queuedNextSubUrls = noSubUrls;
                    queuedNextStartMs = 0L;
                    this.queuedNextCacheKey = null;
                    ((d0_2) this.player).s1(false);
                    pausedAtItemBoundary = false;
                    failedAudioIds.clear();
                    lastPositionMs = startMs;
                    if (seekInTimeline) {
                        int nextIndex = ((d0_2) this.player).W() + 1;
                        ((a3.t_2) this.player).W0(nextIndex, startMs, false);
                    } else {
                        ((a3.t_2) this.player).X0(startMs, 5);
                    }
                    ((d0_2) this.player).h(true);
                    if (((d0_2) this.player).W() > 0) {
                        ((a3.t_2) this.player).q0(0);
                    }
                    startForwardPrecache(url, cacheKey);
                    sendState();
                } else if (url.length() > 0) {
                    if (queuedNextUrl != null) {
                        Log.i(tag, "[preload] open miss \u2192 cold open");
                    }
                    openUrl(url, startMs, subs, cacheKey);
                }
                result.c(z4.o_2.h0(new y4.b_2("fast", hit)));
                return;
            }
            case "play": {
                if (!maybeRefireBoundaryFinish()) {
                    ((d0_2) this.player).h(true);
                }
                result.c(null);
                return;
            }
            // Seconds are converted to ms, and the boundary flag is cleared. relocate() makes the
            // precacher compute a new window from the next tick's play byte.
            case "seek": {
                Number time = (Number) call.a("time");
                double seconds = time != null ? time.doubleValue() : 0.0;
                ((a3.t_2) this.player).X0((long) (seconds * 1000), 5);
                pausedAtItemBoundary = false;
                ForwardPreCacher precacher = this.precacher;
                if (precacher != null) {
                    precacher.relocate();
                }
                result.c(Boolean.TRUE);
                return;
            }
            case "pause": {
                ((d0_2) this.player).h(false);
                result.c(null);
                return;
            }
            case "addSubtitles": {
                addSubtitles(parseSubs(call.a("subtitles")));
                result.c(null);
                return;
            }
            // Volume is a percentage, and a missing value means 100. It is clamped: 55 gives 0.55,
            // 150 gives 1.0 and -5 gives 0.
            case "setVolume": {
                Number volume = (Number) call.a("volume");
                float percent = volume != null ? volume.floatValue() : 100.0F;
                float fraction = percent / 100.0F;
                float clamped = fraction < 0.0F ? 0.0F : fraction > 1.0F ? 1.0F : fraction;
                ((d0_2) this.player).G0(clamped);
                result.c(null);
                return;
            }
            case "captureFrame": {
                Number maxWidth = (Number) call.a("maxWidth");
                captureFrame(maxWidth != null ? maxWidth.intValue() : 640, result);
                return;
            }
            case "dispose": {
                release();
                result.c(null);
                return;
            }
            case "selectAudioTrack": {
                String id = (String) call.a("id");
                overrideTrack(1, id == null ? "" : id);
                result.c(null);
                return;
            }
            case "setRate": {
                Number rate = (Number) call.a("rate");
                float speed = rate != null ? rate.floatValue() : 1.0F;
                ((a3.t_2) this.player).d(speed);
                result.c(null);
                return;
            }
            case "selectSubtitleTrack": {
                String id = (String) call.a("id");
                selectSubtitle(id == null ? "" : id);
                result.c(null);
                return;
            }
            default:
                break;
        }
        result.a();
    }

    /**
     * Reason 5 is a pause at the end of a media item. With a next item queued, it is reported as
     * finish, as in onMediaItemTransition, instead of as a state event.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        updateKeepScreenOn();
        if (!playWhenReady && reason == 5 && queuedNextUrl != null) {
            pausedAtItemBoundary = true;
            emit(z4.o_2.i0(new y4.b_2("type", "finish"), new y4.b_2("error", null)));
            return;
        }
        sendState();
    }

    @Override
    public void onPlaybackParametersChanged(w0_2 playbackParameters) {}

    /**
     * State 4 is sent as finish with no error instead of as a state event.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        updateKeepScreenOn();
        if (playbackState == 4) {
            emit(z4.o_2.i0(new y4.b_2("type", "finish"), new y4.b_2("error", null)));
            return;
        }
        sendState();
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int reason) {}

    /**
     * Audio decoder errors handled by recoverFromAudioFailure are never reported. Every other
     * error ends as finish with a message: the passthrough hint, else getMessage(), else
     * error.a().
     */
    @Override
    public void onPlayerError(v0_2 error) {
        if (isAudioDecoderError(error) && recoverFromAudioFailure()) {
            return;
        }
        Log.e(tag, "playback error: ".concat(error.a()), error);
        String message = passthroughStallMessage(error);
        y4.b_2 typePair = new y4.b_2("type", "finish");
        if (message == null) {
            message = error.getMessage();
            if (message == null) {
                message = error.a();
            }
        }
        emit(z4.o_2.i0(typePair, new y4.b_2("error", message)));
    }

    @Override
    public void onPlayerErrorChanged(v0_2 error) {}

    @Override
    @Deprecated
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

    @Override
    public void onPlaylistMetadataChanged(p0_2 mediaMetadata) {}

    @Override
    @Deprecated
    public void onPositionDiscontinuity(int reason) {}

    /**
     * viewReady is reset in openUrl, and a preload hit leaves it set.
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
    public void onTimelineChanged(l1_2 timeline, int reason) {}

    @Override
    public void onTrackSelectionParametersChanged(r1_2 parameters) {}

    @Override
    public void onTracksChanged(t1_2 tracks) {
        sendTracks();
    }

    /**
     * The ratio is width × c / height, and 0 when either size is 0, which avoids dividing by zero.
     * For example, 1920×1080 with c = 1.0 gives about 1.778.
     */
    @Override
    public void onVideoSizeChanged(x1_2 videoSize) {
        int width = videoSize.a;
        int height = videoSize.b;
        float aspectRatio = width != 0 && height != 0 ? width * videoSize.c / height : 0.0F;
        contentFrame.setAspectRatio(aspectRatio);
    }

    @Override
    public void onVolumeChanged(float volume) {}

    @Override
    public void onCues(o0.c_2 cueGroup) {
        subtitleView.setCues(cueGroup.a);
    }

    @Override
    public void onPositionDiscontinuity(b1_2 oldPosition, b1_2 newPosition, int reason) {}

    public static final class Companion {
        private Companion() {}

        /**
         * Runs on the janitor thread, one key at a time. openedAt is the open count when the drop
         * was scheduled. A key is skipped only if some open happened after that and it is the most
         * recently opened key. So a file reopened while its drop waited in the queue keeps its
         * bytes. A failure on one key is logged, and the remaining keys are still dropped.
         */
        private static final void dropKeysInBackground$lambda$0(List keys, long openedAt, s_2 cache) {
            for (Object next : keys) {
                String key = (String) next;
                // a newer open of this key still needs its cached bytes
                if (ExoVideoPlatformView.openCount > openedAt && key.equals(ExoVideoPlatformView.latestOpenKey)) {
                    continue;
                }
                try {
                    cache.l(key);
                } catch (Exception e) {
                    Log.w("ExoVideoView", "[cache] drop failed: " + e.getMessage());
                }
            }
        }

        /**
         * The keys and the current open count are copied now, on the caller's thread, and the
         * deletes run on the janitor. Because the janitor is a single thread, drops run in the
         * order they were scheduled. An empty collection schedules nothing.
         */
        public final void dropKeysInBackground(s_2 cache, Collection<String> keys) {
            if (keys.isEmpty()) {
                return;
            }
            List keysSnapshot = z4.d_2.V(keys);
            long openedAt = ExoVideoPlatformView.openCount;
            ExoVideoPlatformView.janitor.execute(() -> dropKeysInBackground$lambda$0(keysSnapshot, openedAt, cache));
        }

        /**
         * There is one cache per process, shared by every view, and the lock makes its creation
         * happen once. A later call creates nothing and only passes its maxBytes to the shared
         * evictor, so the last view to ask sets the cap for all views. sharedCache and
         * sharedEvictor are assigned together under this lock, so the evictor is non-null whenever
         * the cache is.
         */
        public final synchronized y4.b_2 getMediaCache(Context context, long maxBytes) {
            s_2 cache = ExoVideoPlatformView.sharedCache;
            if (cache != null) {
                ForwardWindowCacheEvictor evictor = ExoVideoPlatformView.sharedEvictor;
                evictor.setMaxBytes(maxBytes);
                return new y4.b_2(cache, evictor);
            }
            ForwardWindowCacheEvictor evictor = new ForwardWindowCacheEvictor(maxBytes);
            s_2 newCache = new s_2(new File(context.getCacheDir(), CACHE_DIR_NAME), evictor,
                    new r0.a_2(context.getApplicationContext().getApplicationContext(), "exoplayer_internal.db", null,
                    1));
            ExoVideoPlatformView.sharedCache = newCache;
            ExoVideoPlatformView.sharedEvictor = evictor;
            return new y4.b_2(newCache, evictor);
        }

        /**
         * True only when no view has opened anything since this number was handed out.
         */
        public final boolean isLatestOpen(long openNumber) {
            return openNumber == ExoVideoPlatformView.openCount;
        }

        /**
         * The count is global across views and never reset. The returned number identifies this
         * open for isLatestOpen and for the skip rule of queued drops.
         */
        public final long noteOpen(String key) {
            ExoVideoPlatformView.latestOpenKey = key;
            ExoVideoPlatformView.openCount = ExoVideoPlatformView.openCount + 1L;
            return ExoVideoPlatformView.openCount;
        }

        /**
         * Synchronized so that a cache assigned in getMediaCache on another thread is seen here.
         */
        public final synchronized s_2 sharedCacheOrNull() {
            return ExoVideoPlatformView.sharedCache;
        }
    }

    /**
     * One instance per open. Its daemon thread keeps writing into the shared cache the part of the
     * forward window beyond the byte count the cache reports. Stopping is cooperative: shutdown()
     * sets cancelled and flags the current writer, and the thread is never joined.
     */
    public final class ForwardPreCacher {
        private volatile boolean cancelled;
        private volatile t0.j_2 writer;
        private final s_2 cache;
        private final s0.g_2 upstream;
        private final Uri uri;
        private final String key;
        private final long forwardBytes;
        private final Thread thread;

        public ForwardPreCacher(s_2 cache, s0.g_2 upstream, Uri uri, String key, long forwardBytes) {
            this.cache = cache;
            this.upstream = upstream;
            this.uri = uri;
            this.key = key;
            this.forwardBytes = forwardBytes;
            // A daemon thread never keeps the process alive.
            Thread thread = new Thread(() -> runLoop(), "exo-precache");
            thread.setDaemon(true);
            this.thread = thread;
        }

        /**
         * Opens the URL from byte 0 with no length and stores the returned length only when it is
         * positive. Otherwise it returns the view's field, which may still be -1. Any exception
         * gives -1. The source is closed on every path.
         */
        private final long probeContentLength() {
            s0.h_2 source = upstream.h();
            try {
                Map headers = Collections.EMPTY_MAP;
                Uri uri = this.uri;
                e3.a_2.p(uri, "The uri must be set.");
                long length = source.b(new o_2(uri, 0L, 1, null, headers, 0L, -1L, null, 0));
                if (length > 0L) {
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
        private final void runLoop() {
            // A positive value is below the default priority of 0, so playback threads go first.
            // The 512 KiB buffer is reused for every write, since only this thread touches it.
            android.os.Process.setThreadPriority(1);
            byte[] buffer = new byte[524288];
            while (!cancelled) {
                // The length comes from the view. While it is unknown, it is probed again on every
                // pass.
                long end = ExoVideoPlatformView.this.contentLengthBytes;
                long cachedAhead = 0L;
                if (end <= 0L) {
                    end = probeContentLength();
                }
                long durationMs = ExoVideoPlatformView.this.durationMsSnapshot;
                // Nothing is written until both the length and a duration snapshot are known.
                // Until then the loop polls every 500 ms.
                if (end > 0L && durationMs > 0L) {
                    long playByte = e3.a_2.z(ExoVideoPlatformView.this.playByteSnapshot, end);
                    long forwardBytes = this.forwardBytes;
                    // The window runs forward from the play byte and is cut at the file end.
                    // Example: a 2,000 MB file, play byte 500 MB, forward 200 MB and 120 MB
                    // reported by the cache gives start 620 MB and end 700 MB, so 80 MB are
                    // written. With play byte 1,900 MB the end stays at 2,000 MB.
                    long windowEnd = playByte + forwardBytes;
                    if (windowEnd <= end) {
                        end = windowEnd;
                    }
                    long cached = this.cache.h(playByte, forwardBytes, this.key);
                    if (cached >= 0L) {
                        cachedAhead = cached;
                    }
                    long start = cachedAhead + playByte;
                    if (start > end) {
                        start = end;
                    }
                    // The window is already covered; check again in a second.
                    if (end <= start) {
                        sleepQuiet(1000L);
                        continue;
                    }
                    s_2 cache = this.cache;
                    s0.g_2 upstream = this.upstream;
                    s0.h_2 upstreamSource;
                    if (upstream != null) {
                        upstreamSource = upstream.h();
                    } else {
                        upstreamSource = null;
                    }
                    t0.d_2 cacheSink = upstreamSource == null ? null : new t0.d_2(cache);
                    t0.e_2 cacheSource = new t0.e_2(cache, upstreamSource, new w_2(false), cacheSink, 0);
                    Map headers = Collections.EMPTY_MAP;
                    Uri uri = this.uri;
                    String key = this.key;
                    e3.a_2.p(uri, "The uri must be set.");
                    // The range is written under this.key, the same key that release() and
                    // keepOnlyCacheOf track for this open.
                    o_2 dataSpec = new o_2(uri, 0L, 1, null, headers, start, end - start, key, 4);
                    t0.j_2 cacheWriter = writer = new t0.j_2(cacheSource, dataSpec, buffer);
                    try {
                        cacheWriter.a();
                    } catch (InterruptedIOException e) {
                        // cancelled by shutdown() or relocate()
                    } catch (IOException e) {
                        // On any other I/O error the loop backs off an extra 1.5 s, then retries
                        // with a freshly computed window.
                        Log.w(ExoVideoPlatformView.this.tag,
                                "[precache] write error pos=" + playByte / 1048576 + "MB: " + e.getMessage());
                        sleepQuiet(1500L);
                    } finally {
                        writer = null;
                    }
                    // The 1 s pause after each write, including one cut short by relocate(), is
                    // longer than the 500 ms progress tick. So after a seek, the next window
                    // starts from a play byte taken after the seek.
                    sleepQuiet(1000L);
                    continue;
                }
                sleepQuiet(500L);
            }
        }

        /**
         * The interrupt flag is restored rather than swallowed.
         */
        private final void sleepQuiet(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Flags only the running write. cancelled stays false, so the loop goes on and computes a
         * new window from the play byte the next tick sets.
         */
        public final void relocate() {
            t0.j_2 writer = this.writer;
            if (writer != null) {
                writer.h = true;
            }
        }

        /**
         * Does not wait for the thread to end.
         */
        public final void shutdown() {
            cancelled = true;
            t0.j_2 writer = this.writer;
            if (writer != null) {
                writer.h = true;
            }
        }

        public final void start() {
            thread.start();
        }
    }
}

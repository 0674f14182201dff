/*
 * Draws decoded video frames with OpenGL ES onto a window surface on a dedicated HandlerThread.
 * For Dolby Vision it reshapes each frame with per-frame RPU curves; for PQ and HLG sources it
 * tone maps them. The callback onVideoFrameAboutToBeRendered files each frame's metadata in pendingMetadata under its
 * release timestamp. renderNextFrame() latches the SurfaceTexture image, finds its metadata by
 * exact timestamp or else takes the oldest entry, and passes it to drawDolbyVisionFrame or
 * drawHdrFrame, which cache shader programs, upload uniforms and swap. init() must run before any
 * of this; setOutputSurface() and releaseGl() manage the output window and teardown. Persistent
 * draw failures, failed shader builds, failed window creation or sustained slow swaps end in
 * giveUp(), which reports once to the error listener.
 */
package io.telrivo.player;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.media3.common.Format;
import androidx.media3.common.util.GlException;
import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cache.LruCache;
import logging.Logger;
import stats.OverloadCounter;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Draws decoder frames from a SurfaceTexture onto the view's window surface on a dedicated GL
 * thread, applying Dolby Vision RPU reshaping or HDR tone mapping shaders. When frames can no
 * longer be drawn, the error listener is told to give up on this path.
 */
public final class DolbyVisionGlRenderer implements VideoFrameMetadataListener, SurfaceHolder.Callback {

    private static final String TAG = "ExoVideoView";

    /**
     * Maps each clip-space corner to a texture coordinate with x * 0.5 + 0.5 and y * 0.5 + 0.5, so
     * (-1,-1) becomes (0,0) and (1,1) becomes (1,1), then applies the SurfaceTexture transform.
     * Both draw paths issue a 4-vertex GL_TRIANGLE_STRIP against this stage; it declares #version
     * 300 es, which is why init asks for an ES 3 context.
     */
    private static final String VERTEX_SHADER =
            """
            #version 300 es
            in vec4 aFramePosition;
            uniform mat4 uTexTransformationMatrix;
            out vec2 vTexSamplingCoord;
            void main() {
              gl_Position = aFramePosition;
              vec4 texturePosition = vec4(aFramePosition.x * 0.5 + 0.5, aFramePosition.y * 0.5 + 0.5, 0.0, 1.0);
              vTexSamplingCoord = (uTexTransformationMatrix * texturePosition).xy;
            }
            """;

    /**
     * Two seconds in microseconds. onVideoFrameAboutToBeRendered drops RPU entries whose key lies this far before the
     * current frame, so at timeUs 10,000,000 every key below 8,000,000 is cleared.
     */
    private static final long PTS_MATCH_US = 2_000_000L;

    public static volatile Boolean sHdrOutputSupported;
    public static volatile Boolean sPqOutputSupported;
    public static final DecoderState sMathHelper = new DecoderState();

    /**
     * Row-major 3x3 matrix that drawDolbyVisionFrame multiplies on the left of each frame's linearMatrix
     * to form the uLms2Rgb uniform.
     */
    public static final float[] rgbToLmsMatrix = {
            3.0644188f, -2.1659768f, 0.10155818f,
            -0.6561211f, 1.7855412f, -0.12943749f,
            0.01736321f, -0.04725154f, 1.0300425f
    };
    /** Marks a frame whose RPU was missing; the last RPU is reused for it. */
    public static final Object noRpuSentinel = new Object();
    /** Marks a frame that is not drawn by this renderer. */
    public static final Object noParamsSentinel = new Object();
    public static final float[] xyzToRgbMatrix = {
            1.6604910f, -0.5876411f, -0.0728499f,
            -0.1245505f, 1.1328999f, -0.0083494f,
            -0.0181508f, -0.1005789f, 1.1187297f
    };
    /** Limited range YUV to RGB. */
    public static final float[] yuvToRgbMatrix = {
            1.1689f, 0.0f, 1.6853f,
            1.1689f, -0.1881f, -0.653f,
            1.1689f, 2.1502f, 0.0f
    };
    /** Full range YUV to RGB. */
    public static final float[] yuvToRgbMatrixFull = {
            1.0f, 0.0f, 1.4746f,
            1.0f, -0.1646f, -0.5714f,
            1.0f, 1.8814f, 0.0f
    };
    /** Offset constant of the HLG curve. */
    public static final double HLG_C = 0.5 - Math.log(0.71533108) * 0.17883277;
    /** 10-bit PQ codes to linear light, scaled by 10000 / 203. */
    public static final float[] pqLut1024;
    /** 8-bit PQ codes to linear light, scaled by 10000 / 203. */
    public static final float[] pqLut256;
    /** 8-bit HLG codes through the inverse HLG OETF. */
    public static final float[] hlgLut256;
    public static final float[] hlgGainLut;
    public static final float[] desatLut;
    /** Linear light in 16384 steps to 8-bit codes with a 1/2.4 power curve. */
    public static final byte[] sdrOetfLut;
    public static final String[] sigNames;
    public static final String[] sigxNames;

    /**
     * Set in init from GL_EXT_YUV_target; it selects the "yuv" or "ext" HDR shader variant and is
     * part of that shader's cache key.
     */
    public volatile boolean yuvTargetSupported;
    public boolean oesEssl3Supported;
    public EGLConfig eglConfig;
    /** Surface behind the current EGL window surface. */
    public Surface outputSurface;
    public SurfaceTexture inputTexture;
    public int oesTextureId;
    /**
     * True only if init found the BT.2020 PQ extensions and a 10-bit config. It is cleared when a
     * PQ window cannot be created, which also forces every cached program to be rebuilt for SDR.
     */
    public volatile boolean bt2020PqOutput;
    /** PQ code of the source peak of the last uploaded RPU. */
    public volatile int srcPeakPq;
    /**
     * When true, no pbuffer is made and pbufferSurface stays EGL_NO_SURFACE, so
     * makeCurrent(pbufferSurface) binds the context with no surface at all.
     */
    public boolean surfacelessContext;
    public boolean smpte2086Supported;
    public boolean presentationTimeSupported;
    /**
     * Latch that makes giveUp act once; every later call returns at its first check.
     */
    public boolean gaveUp;
    /**
     * Together with currentFrame this records which program and RpuFrame object last received
     * uniforms. drawDolbyVisionFrame re-uploads only when either reference changes.
     */
    public GlProgram currentShader;
    public RpuFrame currentFrame;
    public RpuFrame lastRpu;
    public HdrFrameParams lastHdrParams;
    /** Whether the current SurfaceTexture image is one this renderer draws. */
    public boolean hasFrame;
    public int lastMetadataMax;
    /**
     * Counts consecutive frames that could not be drawn. renderNextFrame resets it after each
     * frame it handles, and reportUndrawable gives up when it reaches 48.
     */
    public int undrawableStreak;
    /**
     * Keeps the failing-swap message going to the player log only once per unbroken run of swap
     * failures.
     */
    public boolean swapFailing;
    /**
     * frameCount counts images with a new timestamp. The counters that follow record how each
     * image's metadata was found: by order, not at all, reused from an earlier frame, none
     * available, or skipped because of the sentinel.
     */
    public long frameCount;
    public long orderMatchedCount;
    public long unmatchedCount;
    public long reusedParamsCount;
    public long noParamsCount;
    public long skippedCount;
    public volatile long missingRpuCount;
    /**
     * The timing totals cover only non-redraw HDR frames whose swap succeeded; stats is rebuilt
     * from them after each such frame.
     */
    public long timedFrameCount;
    public long totalSwapNanos;
    public long maxSwapNanos;
    public long totalDrawNanos;
    public long droppedFrameCount;
    /**
     * Next slot to write in swapTimesNanos, always taken modulo 120.
     */
    public int ringIndex;
    public Surface inputSurface;
    /** Frame-available signals not yet rendered; FrameAvailableDrainer counts it up and down. */
    public int pendingFrames;
    /**
     * While false, onVideoFrameAboutToBeRendered queues nothing, reportUndrawable does nothing and a failed window creation
     * does not give up.
     */
    public volatile boolean recording;
    /**
     * Params used when no HDR params have arrived yet. setOutputMode fills them only for the two
     * SDR tone-map modes and sets null otherwise.
     */
    public volatile HdrFrameParams fallbackParams;
    public final SurfaceHolder holder;
    public final boolean hdrRequested;
    public final boolean requireYuvTarget;
    public final LogSink log;
    public final Function2 errorListener;
    public final HandlerThread glThread;
    public final Handler glHandler;
    /** Release timestamp (ns) to the frame's RPU, HDR params or a sentinel. */
    public final ConcurrentSkipListMap pendingMetadata;
    public volatile VideoOutputMode outputMode;
    public volatile FrameTimingSnapshot stats;
    public EGLDisplay eglDisplay;
    public EGLContext eglContext;
    public EGLSurface pbufferSurface;
    public EGLSurface windowSurface;
    /** Source peak last written as SMPTE 2086 metadata, -1 for none. */
    public int lastMetadataPeak;
    /** Access-ordered shader cache keyed by shader name. */
    public final LruCache programCache;
    /**
     * Cache keys whose shader build threw. Later draws with such a key return at once, so a bad
     * shader is neither retried nor reported twice.
     */
    public final HashSet failedShaders;
    /**
     * Holds the warm-up count and the slow-frame streak that drawHdrFrame updates after each timed
     * frame.
     */
    public final OverloadCounter overloadTracker;
    /**
     * Starts at Long.MIN_VALUE so the first latched image never matches it. A repeated timestamp
     * means updateTexImage brought no new image.
     */
    public long lastTimestamp;
    /**
     * Refilled from the SurfaceTexture for each new image and uploaded as uTexTransformationMatrix
     * by both draw paths.
     */
    public final float[] texMatrix;
    /** Ring of the last 120 draw-to-swap times. */
    public final long[] swapTimesNanos;

    static {
        // Entry i is the PQ code i/1023 turned into linear light, so entry 1023 holds
        // pqToLinear(1.0) times 49.26108374384236, the 10000 / 203 scale.
        float[] pqTable = new float[1024];
        for (int i = 0; i < 1024; i++) {
            pqTable[i] = (float) (DecoderState.pqEotf(i / 1023.0) * 49.26108374384236);
        }
        pqLut1024 = pqTable;
        float[] pqTable8 = new float[256];
        for (int i = 0; i < 256; i++) {
            pqTable8[i] = (float) (DecoderState.pqEotf(i / 255.0) * 49.26108374384236);
        }
        pqLut256 = pqTable8;
        // Inverse HLG OETF: E²/3 for codes up to 0.5, else (exp((E − HLG_C)/0.17883277) +
        // 0.28466892)/12. Both branches give 1/12 ≈ 0.0833 at E = 0.5, and code 255 gives about
        // 1.0. The clamp changes nothing for i in 0..255.
        float[] hlgTable = new float[256];
        for (int i = 0; i < 256; i++) {
            double code = Math.max(0.0, Math.min(1.0, i / 255.0));
            double numerator;
            double denominator;
            if (code <= 0.5) {
                numerator = code * code;
                denominator = 3.0;
            } else {
                numerator = Math.exp((code - HLG_C) / 0.17883277) + 0.28466892;
                denominator = 12.0;
            }
            hlgTable[i] = (float) (numerator / denominator);
        }
        hlgLut256 = hlgTable;
        // 4097 entries over x = i/4096 in [0,1], holding 0.1·x^0.2 with an exact 0 at i = 0. Entry
        // 4096 holds 0.1.
        float[] lowTable = new float[4097];
        for (int i = 0; i < 4097; i++) {
            lowTable[i] = i == 0 ? 0.0f : (float) (Math.pow((double) i / 4096, 0.2) * 0.1);
        }
        hlgGainLut = lowTable;
        // Because x never exceeds 1, max(x, 1) is 1, so each entry is 0.9·(x − 0.18)^0.2. Up to x
        // = 0.18 the 1e-06 floor applies, and x = 1 gives about 0.9·0.82^0.2 ≈ 0.865.
        float[] highTable = new float[4097];
        for (int i = 0; i < 4097; i++) {
            double x = (double) i / 4096;
            highTable[i] = (float) (Math.pow(Math.max(x - 0.18, 1e-06) / Math.max(x, 1.0), 0.2) * 0.9);
        }
        desatLut = highTable;
        // Each value is (i/16383)^(1/2.4)·255, rounded by Logger.roundToInt and clamped to 0..255.
        // i = 4096 gives about 143. Values above 127 are stored as negative Java bytes (255
        // becomes -1), so readers must mask with 0xFF.
        byte[] oetfTable = new byte[16384];
        for (int i = 0; i < 16384; i++) {
            oetfTable[i] = (byte) Math.max(0, Math.min(255,
                    Logger.roundToInt(Math.pow((double) i / 16383, 0.4166666666666667) * 255.0)));
        }
        sdrOetfLut = oetfTable;
        sigNames = new String[]{"sig", "sig2", "sig3"};
        sigxNames = new String[]{"sigx", "sigx2", "sigx3"};
    }

    /**
     * Starts the GL thread and sets the initial state but creates no EGL objects; init must run
     * before frames or window surfaces are handled.
     */
    public DolbyVisionGlRenderer(SurfaceHolder holder,
                                 boolean hdrRequested,
                                 boolean requireYuvTarget,
                                 LogSink log,
                                 Function2 errorListener) {

        this.holder = holder;
        this.hdrRequested = hdrRequested;
        this.requireYuvTarget = requireYuvTarget;
        this.log = log;
        this.errorListener = errorListener;

        // The thread is started before getLooper() is called, because HandlerThread returns a
        // Looper only once the thread is running.
        var glThread = new HandlerThread("player-dovi-gl");
        glThread.start();
        this.glThread = glThread;

        glHandler = new Handler(glThread.getLooper());

        pendingMetadata = new ConcurrentSkipListMap();
        // Rendering starts in DIRECT mode with an all-zero timing snapshot, so stats is never null
        // for the periodic log in renderNextFrame.
        VideoOutputMode mode = outputMode = VideoOutputMode.DIRECT;
        stats = new FrameTimingSnapshot(mode, 0L, 0.0, 0.0, 0.0, 0.0, 0L, false);

        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        pbufferSurface = EGL14.EGL_NO_SURFACE;
        windowSurface = EGL14.EGL_NO_SURFACE;
        // -1 can never equal a frame's peak code, so the first Dolby Vision draw on PQ output
        // always writes SMPTE 2086 metadata.
        lastMetadataPeak = -1;

        programCache = new LruCache(4, 0.75f, true, 2);
        failedShaders = new HashSet();
        overloadTracker = new OverloadCounter(1);
        // Any real SurfaceTexture timestamp differs from this start value, so the first image is
        // never skipped as a repeat.
        lastTimestamp = Long.MIN_VALUE;

        texMatrix = new float[16];
        swapTimesNanos = new long[120];
    }

    /**
     * Sets up the EGL display, context and input SurfaceTexture. Throws IllegalStateException when
     * no usable config, context or external texture support exists.
     */
    public static final void init(DolbyVisionGlRenderer renderer) {
        // The display from GlUtil.getDefaultEglDisplay() is stored before its extension string is read. A null string
        // becomes empty, so every extension check below reads false.
        String extensions = EGL14.eglQueryString(renderer.eglDisplay = GlUtil.getDefaultEglDisplay(), EGL14.EGL_EXTENSIONS);
        if (extensions == null) {
            extensions = "";
        }
        renderer.surfacelessContext = extensions.contains("EGL_KHR_surfaceless_context");

        // PQ output needs all four: HDR requested, API 33 or later, and both colorspace
        // extensions.
        renderer.bt2020PqOutput = renderer.hdrRequested
                && (Build.VERSION.SDK_INT >= 33)
                && extensions.contains("EGL_EXT_gl_colorspace_bt2020_pq")
                && extensions.contains("EGL_KHR_gl_colorspace");

        EGLConfig config = null;

        // A 10-bit colour, 2-bit alpha config is tried first. If PQ is not wanted or no such
        // config matches exactly, the flag is cleared and an 8-bit RGBA config is required, so
        // later window and shader code never assumes PQ without a 10-bit config.
        if (renderer.bt2020PqOutput) {
            config = renderer.findEglConfig(10, 2);
        }
        if (config == null) {
            renderer.bt2020PqOutput = false;
            config = renderer.findEglConfig(8, 8);

            if (config == null) {
                throw new IllegalStateException("no EGL config");
            }
        }
        renderer.eglConfig = config;

        renderer.smpte2086Supported = extensions.contains("EGL_EXT_surface_SMPTE2086_metadata");
        renderer.presentationTimeSupported = extensions.contains("EGL_ANDROID_presentation_time");
        // Client version 3 is requested because both shader paths declare #version 300 es.
        int[] contextAttrs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE};
        EGLContext context = EGL14.eglCreateContext(renderer.eglDisplay, renderer.eglConfig, EGL14.EGL_NO_CONTEXT,
                contextAttrs, 0);
        renderer.eglContext = context;

        if (Objects.equals(context, EGL14.EGL_NO_CONTEXT)) {
            throw new IllegalStateException("eglCreateContext failed");
        }

        EGLSurface surface = EGL14.EGL_NO_SURFACE;

        // Without surfaceless support the context needs some surface to be current on before any
        // window exists, so a 1x1 pbuffer fills that role. findEglConfig already required the
        // pbuffer bit in that case.
        if (!renderer.surfacelessContext) {
            int[] pbufferAttrs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
            surface = EGL14.eglCreatePbufferSurface(renderer.eglDisplay, renderer.eglConfig, pbufferAttrs, 0);
        }
        renderer.pbufferSurface = surface;
        // A context must be current before glGetString, texture creation and SurfaceTexture
        // attachment below; makeCurrent throws if binding fails.
        renderer.makeCurrent(surface);

        String gpuExtensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        if (gpuExtensions == null) {
            gpuExtensions = "";
        }

        renderer.yuvTargetSupported = gpuExtensions.contains("GL_EXT_YUV_target");
        renderer.oesEssl3Supported = gpuExtensions.contains("GL_OES_EGL_image_external_essl3");

        // The stricter YUV-target requirement is checked first so its own message is thrown.
        // Otherwise either extension is enough.
        if (renderer.requireYuvTarget && !renderer.yuvTargetSupported) {
            throw new IllegalStateException("no GL_EXT_YUV_target");
        }

        if (!renderer.yuvTargetSupported && !renderer.oesEssl3Supported) {
            throw new IllegalStateException("no external texture extension");
        }
        int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        GlUtil.checkGlError();
        int oesTextureId = textureIds[0];
        GlUtil.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId, GLES20.GL_LINEAR);

        renderer.oesTextureId = oesTextureId;
        // The SurfaceTexture wraps the external texture, and its frame-available listener is
        // delivered on glHandler, so frame callbacks arrive on the GL thread.
        SurfaceTexture surfaceTexture = new SurfaceTexture(renderer.oesTextureId);
        surfaceTexture.setOnFrameAvailableListener(new FrameAvailableDrainer(renderer), renderer.glHandler);
        renderer.inputTexture = surfaceTexture;

        // A producer queues images into this Surface, and they reach the external texture through
        // the SurfaceTexture.
        renderer.inputSurface = new Surface(surfaceTexture);
        String rendererName = GLES20.glGetString(GLES20.GL_RENDERER);
        String outputLabel = renderer.bt2020PqOutput ? "BT.2020 PQ" : "SDR (C2 knee160)";

        Logger.log(renderer.log, TAG, 'i', "[DV] GPU output ready on " + rendererName + ": " + outputLabel +
                " yuvTarget=" + renderer.yuvTargetSupported + " extEssl3=" + renderer.oesEssl3Supported, null);
    }

    /**
     * Queues the frame's metadata under its release timestamp so that it can be matched to the
     * SurfaceTexture image later.
     */
    @Override
    public final void onVideoFrameAboutToBeRendered(long timeUs, long timestampNs, Format format, MediaFormat mediaFormat) {

        // Unless a branch below finds metadata, the entry stays noParamsSentinel and
        // renderNextFrame skips that frame without drawing it.
        Object value = noParamsSentinel;

        // Returning before the map is touched means frames outside recording leave no entry, so
        // renderNextFrame takes its order-based fallback for them.
        if (!recording) {
            return;
        }
        VideoOutputMode mode = outputMode;

        // The cases depend on the declaration order of VideoOutputMode; reordering its constants
        // would send frames down the wrong branch. Ordinal 0 always queues the sentinel.
        switch (mode.ordinal()) {
            case 0:
                break;
            case 1: {

                // When the format's customData is null, the frame keeps noParamsSentinel and is
                // skipped, unlike a missing RPU, which is marked noRpuSentinel.
                RpuTimelineCache timeline = (RpuTimelineCache) format.customData;

                if (timeline != null) {
                    ConcurrentSkipListMap rpuMap = timeline.rpuByTime;
                    // The lookup uses the exact presentation time in microseconds. Afterwards
                    // every RPU more than PTS_MATCH_US older is pruned, which keeps the timeline
                    // bounded as playback advances.
                    value = (RpuFrame) rpuMap.get(timeUs);
                    rpuMap.headMap(timeUs - PTS_MATCH_US)
                            .clear();

                    // noRpuSentinel is not an RpuFrame, so renderNextFrame draws this frame with
                    // the previous RPU and counts it as reused.
                    if (value == null) {
                        value = noRpuSentinel;
                        missingRpuCount += 1L;
                    }
                }
                break;
            }
            case 2:
            case 3: {

                // Null params leave the sentinel in place, so such a frame is skipped rather than
                // drawn with fallbackParams.
                HdrFrameParams params =
                        DecoderState.resolveColorParams(mode, format, mediaFormat);

                if (params != null) {
                    value = params;
                }
                break;
            }
        }
        // A second frame with the same release timestamp replaces the first. Entries more than 2 s
        // older are then pruned, so at timestampNs 5,000,000,000 every key below 3,000,000,000
        // goes.
        pendingMetadata.put(timestampNs, value);
        NavigableMap staleMarkers = pendingMetadata.headMap(timestampNs - 2_000_000_000L);
        staleMarkers.clear();
    }

    /**
     * Returns the first of up to 16 candidates whose actual red and alpha sizes equal the request,
     * or null when eglChooseConfig fails or none match. EGL treats the sizes as minimums and may
     * list deeper configs first, so a request for 8/8 could otherwise return a 10-bit config.
     */
    public final EGLConfig findEglConfig(int channelBits, int alphaBits) {
        int[] configAttrs = {
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR | EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE,
                surfacelessContext ? EGL14.EGL_WINDOW_BIT : EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RED_SIZE, channelBits,
                EGL14.EGL_GREEN_SIZE, channelBits,
                EGL14.EGL_BLUE_SIZE, channelBits,
                EGL14.EGL_ALPHA_SIZE, alphaBits,
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_STENCIL_SIZE, 0,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[16];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, configAttrs, 0, configs, 0, 16, numConfigs, 0)) {
            return null;
        }
        int[] reqSize = new int[1];
        for (int i = 0; i < numConfigs[0]; i++) {
            EGLConfig candidate = configs[i];
            if (candidate == null) {
                continue;
            }
            EGL14.eglGetConfigAttrib(eglDisplay, configs[i], EGL14.EGL_RED_SIZE, reqSize, 0);
            if (reqSize[0] != channelBits) continue;
            EGL14.eglGetConfigAttrib(eglDisplay, configs[i], EGL14.EGL_ALPHA_SIZE, reqSize, 0);
            if (reqSize[0] != alphaBits) continue;
            return configs[i];
        }
        return null;
    }

    /**
     * outputMode is written before fallbackParams. Only the two SDR tone-map modes get params,
     * resolved from the format alone and, when that yields null, built from fixed constants with 7
     * for HLG and 6 for PQ as the second argument; other modes get null.
     */
    public final void setOutputMode(VideoOutputMode mode, Format format) {
        this.outputMode = mode;
        HdrFrameParams params = null;
        if (mode == VideoOutputMode.HDR_PQ_SDR || mode == VideoOutputMode.HDR_HLG_SDR) {
            params = DecoderState.resolveColorParams(mode, format, null);
            if (params == null) {
                params = new HdrFrameParams(0.7518f, mode == VideoOutputMode.HDR_HLG_SDR ? 7 : 6, 2);
            }
        }
        fallbackParams = params;
    }

    /**
     * Logs only on the first undrawable frame of a streak and gives up at the 48th without
     * disabling the mode. Further calls reach giveUp again, but it returns at once.
     */
    public final void reportUndrawable(String reason) {
        if (recording) {
            if (++this.undrawableStreak == 1) {
                Logger.log(log, TAG, 'w',
                        "[DV] frame not drawable (" + reason + ") after " + frameCount + " frames", null);
            }
            int streak = this.undrawableStreak;
            if (streak >= 48) {
                giveUp(streak + " frames in a row could not be drawn, last: " + reason, false);
            }
        }
    }

    /**
     * Programs are cached by frame.shaderKey and built from MMR source that also depends on
     * bt2020PqOutput. A build failure is remembered in failedShaders and triggers giveUp with
     * disableMode true.
     */
    public final void drawDolbyVisionFrame(RpuFrame frame, long presentationTimeNs) {
        String key = frame.shaderKey;
        GlProgram shader = (GlProgram) programCache.get(key);

        if (shader == null) {
            if (failedShaders.contains(key)) {
                return;
            }
            long startNanos = System.nanoTime();

            try {
                shader = new GlProgram(VERTEX_SHADER, DecoderState.buildMmrShaderSource(frame, bt2020PqOutput));

                shader.setBufferAttribute("aFramePosition", GlUtil.getNormalizedCoordinateBounds(), GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE);
                programCache.put(key, shader);

                Logger.log(log, TAG, 'i', "[DV] shader for " + key + " built in " + ((System.nanoTime() - startNanos) / 1000000) + "ms", null);
            } catch (GlException e) {
                this.failedShaders.add(key);
                Logger.log(log, TAG, 'e', "[DV] shader for " + key + " failed", e);
                giveUp("shader for " + key + " failed", true);

                return;
            }
        }

        // Uniforms are uploaded only when the program or the RpuFrame object changes. A redraw or
        // a reused lastRpu therefore costs no uploads, while a new object with identical contents
        // still uploads.
        if (shader != currentShader || frame != currentFrame) {
            Iterator iterator = frame.curves.iterator();
            int currentObject = 0;

            while (iterator.hasNext()) {
                int nextObject = currentObject + 1;
                ComponentCurve curve = (ComponentCurve) iterator.next();

                // A curve with n segments has n + 1 breakpoints. With breakpoints [0, 0.3, 0.7,
                // 1], uBound0 gets {0, 1} and the interior points become uPivot0_1 = 0.3 and
                // uPivot0_2 = 0.7; curve c names its uniforms with suffix c.
                int lastIndex = curve.breakpoints.length - 1;

                float[] breakpoints = curve.breakpoints;

                shader.setFloatsUniform("uBound" + currentObject, new float[]{breakpoints[0], breakpoints[lastIndex]});

                for (int segment = 0; segment < lastIndex; segment++) {
                    if (segment > 0) {
                        shader.setFloatsUniform("uPivot" + currentObject + "_" + segment, new float[]{curve.breakpoints[segment]});
                    }

                    // Segment kind 1 uses MMR coefficients; any other kind takes three polynomial
                    // coefficients at polyCoeffs[segment*3 .. segment*3+3).
                    if (curve.segmentKinds[segment] == 1) {
                        shader.setFloatsUniform("uMmrK" + currentObject + "_" + segment, new float[]{curve.mmrK[segment]});

                        int termCount = curve.mmrTermCounts[segment];
                        for (int term = 0; term < termCount; term++) {
                            // mmrCoeffs reserves 21 floats per segment and 7 per term: the first 3
                            // go to uMmrA and the next 4 to uMmrB. For segment 1, term 2, start is
                            // 35, so A takes [35, 38) and B takes [38, 42).
                            int start = (term * 7) + (segment * 21);
                            int end = start + 3;

                            shader.setFloatsUniform("uMmrA" + currentObject + "_" + segment + "_" + term, Arrays.copyOfRange(curve.mmrCoeffs, start, end));

                            int end2 = start + 7;

                            shader.setFloatsUniform("uMmrB" + currentObject + "_" + segment + "_" + term, Arrays.copyOfRange(curve.mmrCoeffs, end, end2));
                        }
                    } else {
                        shader.setFloatsUniform("uPoly" + currentObject + "_" + segment, Arrays.copyOfRange(curve.polyCoeffs, segment * 3, (segment * 3) + 3));
                    }
                }

                currentObject = nextObject;
            }

            shader.setFloatsUniform("uNonlinear", DecoderState.transposeMat3(frame.nonlinearMatrix));
            shader.setFloatsUniform("uOffset", frame.nonlinearOffsets);

            // Row-major 3x3 product rgbToLmsMatrix * frame.linearMatrix.
            float[] maxima = frame.linearMatrix;
            float[] lmsToRgb = new float[9];
            for (int index = 0; index < 9; index++) {
                // maxima is read as a row-major 3x3, so index 5 (row 1, column 2) becomes
                // rgbToLmsMatrix[3]·maxima[2] + [4]·maxima[5] + [5]·maxima[8]. The product is
                // transposed before upload, like uNonlinear.
                int row = index / 3;
                int column = index % 3;
                int rowStart = row * 3;
                float sum = rgbToLmsMatrix[rowStart] * maxima[column];
                float sum2 = rgbToLmsMatrix[rowStart + 1] * maxima[column + 3] + sum;
                lmsToRgb[index] = rgbToLmsMatrix[rowStart + 2] * maxima[column + 6] + sum2;
            }
            shader.setFloatsUniform("uLms2Rgb", DecoderState.transposeMat3(lmsToRgb));

            int maxPq = frame.maxPq;

            // frame.maxPq is treated as a 12-bit PQ code, so 2081 uploads 2081/4095 ≈ 0.508. Zero
            // or negative falls back to 0.7518. The field srcPeakPq keeps the raw code, not the
            // fraction.
            float srcPeakPq = maxPq > 0 ? maxPq / 4095.0f : 0.7518f;
            this.srcPeakPq = maxPq;

            shader.setFloatsUniform("uSrcPeakPq", new float[]{srcPeakPq});

            this.currentShader = shader;
            this.currentFrame = frame;
        }

        // SMPTE 2086 metadata is written only for PQ output with the extension, and only when the
        // peak code differs from the last one written. setOutputSurface resets lastMetadataPeak
        // to -1, so each new window receives it again.
        if (this.bt2020PqOutput && this.smpte2086Supported && frame.maxPq != this.lastMetadataPeak) {
            // EGL_EXT_surface_SMPTE2086_metadata attributes: P3 primaries, D65 white point,
            // maximum and minimum luminance.
            Map<Integer, Double> pairsToMap = new LinkedHashMap<>();
            pairsToMap.put(13121, 0.68d);
            pairsToMap.put(13122, 0.32d);
            pairsToMap.put(13123, 0.265d);
            pairsToMap.put(13124, 0.69d);
            pairsToMap.put(13125, 0.15d);
            pairsToMap.put(13126, 0.06d);
            pairsToMap.put(13127, 0.3127d);
            pairsToMap.put(13128, 0.329d);
            // Maximum luminance comes from frame.maxPq and minimum from frame.minPq, both
            // converted from PQ codes to nits.
            pairsToMap.put(13129, DecoderState.pqCodeToNits(frame.maxPq));
            pairsToMap.put(13130, DecoderState.pqCodeToNits(frame.minPq));
            for (Map.Entry<Integer, Double> entry : pairsToMap.entrySet()) {
                int intValue = entry.getKey().intValue();
                double doubleValue = entry.getValue().doubleValue();

                // Values are scaled by the extension's fixed factor of 50000 and truncated, so
                // 0.68 becomes 34000.
                EGL14.eglSurfaceAttrib(this.eglDisplay, this.windowSurface, intValue, (int) (doubleValue * 50000));
            }
            Logger.log(this.log, TAG, 'i', "[DV] HDR metadata: max " + (int) DecoderState.pqCodeToNits(frame.maxPq) + " nits", null);

            this.lastMetadataPeak = frame.maxPq;
        }

        // The viewport is taken from the window's current size on every draw, so a resized window
        // is followed without extra state.
        int[] viewportSize = new int[2];

        EGL14.eglQuerySurface(this.eglDisplay, this.windowSurface, EGL14.EGL_WIDTH, viewportSize, 0);
        EGL14.eglQuerySurface(this.eglDisplay, this.windowSurface, EGL14.EGL_HEIGHT, viewportSize, 1);
        GLES20.glViewport(0, 0, viewportSize[0], viewportSize[1]);
        shader.use();
        GlUtil.checkGlError();
        shader.setSamplerTexIdUniform("uTexSampler", this.oesTextureId, 0);
        shader.setFloatsUniform("uTexTransformationMatrix", this.texMatrix);
        shader.bindAttributesAndUniforms();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError();

        // Zero is passed by redraws and by frames with no metadata, which makes them present as
        // soon as possible instead of at a set time.
        if (presentationTimeNs != 0L && presentationTimeSupported) {
            EGLExt.eglPresentationTimeANDROID(this.eglDisplay, this.windowSurface, presentationTimeNs);
        }

        // A failed swap is logged to logcat every time but does not give up. The player log is
        // told only at the start of a failing run.
        if (!EGL14.eglSwapBuffers(this.eglDisplay, this.windowSurface)) {
            Log.w(TAG, "[DV] eglSwapBuffers failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
            if (!swapFailing) {
                Logger.log(log, TAG, 'w', "[DV] eglSwapBuffers failing (window=" + outputSurface + ")", null);
            }
            swapFailing = true;
        } else {
            swapFailing = false;
        }
    }

    /**
     * The key joins transfer, range and texture variant, so each combination compiles its own
     * program once. It does not include the output colour space, which is why setOutputSurface
     * empties the cache when it drops PQ.
     */
    public final void drawHdrFrame(HdrFrameParams params, long presentationTimeNs, int droppedBefore, boolean redraw) {
        String key = "hdr_" + params.colorTransfer + "_" + params.colorRange + "_" + (yuvTargetSupported ? "yuv" : "ext");

        GlProgram shader = (GlProgram) programCache.get(key);

        if (shader == null) {
            if (failedShaders.contains(key)) return;

            long startNanos = System.nanoTime();

            try {
                String source = DecoderState.buildYuvShaderSource(params.colorTransfer, params.colorRange, yuvTargetSupported);

                shader = new GlProgram(VERTEX_SHADER, source);

                shader.setBufferAttribute("aFramePosition", GlUtil.getNormalizedCoordinateBounds(), GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE);

                programCache.put(key, shader);

                Logger.log(log, TAG, 'i', "[DV] HDR shader for " + key + " built in " + ((System.nanoTime() - startNanos) / 1000000) + "ms", null);
            } catch (GlException e) {
                this.failedShaders.add(key);
                Logger.log(log, TAG, 'e', "[DV] HDR shader for " + key + " failed", e);
                giveUp("HDR shader for " + key + " failed", true);

                return;
            }
        }

        // drawNanos spans viewport setup to glDrawArrays. swapNanos starts at the same instant but
        // also includes presentation-time setup and the swap.
        long drawStartNanos = System.nanoTime();

        int[] viewportSize = new int[2];
        EGL14.eglQuerySurface(this.eglDisplay, this.windowSurface, EGL14.EGL_WIDTH, viewportSize, 0);
        EGL14.eglQuerySurface(this.eglDisplay, this.windowSurface, EGL14.EGL_HEIGHT, viewportSize, 1);
        GLES20.glViewport(0, 0, viewportSize[0], viewportSize[1]);
        shader.use();
        GlUtil.checkGlError();
        shader.setSamplerTexIdUniform("uTexSampler", this.oesTextureId, 0);
        shader.setFloatsUniform("uTexTransformationMatrix", this.texMatrix);
        shader.setFloatsUniform("uSrcPeakPq", new float[]{params.srcPeakPq});
        shader.bindAttributesAndUniforms();

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError();

        long drawNanos = System.nanoTime() - drawStartNanos;

        if (presentationTimeNs != 0L && presentationTimeSupported) {
            EGLExt.eglPresentationTimeANDROID(this.eglDisplay, this.windowSurface, presentationTimeNs);
        }

        boolean swapped = EGL14.eglSwapBuffers(this.eglDisplay, this.windowSurface);
        long swapNanos = System.nanoTime() - drawStartNanos;

        if (!swapped) {
            Log.w(TAG, "[DV] eglSwapBuffers failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
            if (!swapFailing) {
                Logger.log(log, TAG, 'w', "[DV] eglSwapBuffers failing (window=" + outputSurface + ")", null);
            }
            swapFailing = true;
            // A failed swap returns before any timing or overload accounting, so it neither raises
            // nor resets the overload streak.
            return;
        }
        this.swapFailing = false;

        // Redraws are excluded so repeated frames do not skew the statistics or the overload
        // decision.
        if (!redraw) {
            long frames = ++timedFrameCount;

            this.totalSwapNanos += swapNanos;
            this.totalDrawNanos += drawNanos;

            if (swapNanos > this.maxSwapNanos) {
                this.maxSwapNanos = swapNanos;
            }
            this.swapTimesNanos[this.ringIndex % 120] = swapNanos;
            this.ringIndex++;
            // Until 120 frames are timed, only the filled slots are sorted; after that the whole
            // ring is. The 95th-percentile index is (n − 1)·95/100, so n = 120 picks index 113 and
            // n = 10 picks index 8.
            int windowFilled = Math.min((int) frames, 120);
            double p95FrameMs = 0.0d;
            if (windowFilled > 0) {
                long[] sortedSwapNanos = Arrays.copyOf(this.swapTimesNanos, windowFilled);
                Arrays.sort(sortedSwapNanos);
                p95FrameMs = sortedSwapNanos[((windowFilled - 1) * 95) / 100] / 1000000.0d;
            }

            double count = this.timedFrameCount;
            // Average times divide the running totals by every timed frame since start, not just
            // the 120-frame window.
            this.stats = new FrameTimingSnapshot(this.outputMode, this.timedFrameCount, this.totalSwapNanos / count / 1000000.0d, p95FrameMs, this.maxSwapNanos / 1000000.0d, this.totalDrawNanos / count / 1000000.0d, this.droppedFrameCount, this.yuvTargetSupported);

            OverloadCounter tracker = this.overloadTracker;

            // After a short warm-up, 30 slow frames in a row mean the GPU cannot keep up.
            if (++tracker.warmupFrames > 10) {
                // A frame counts as slow if it took over 55 ms, or over 30 ms when frames were
                // dropped just before it. So 40 ms with two drops extends the streak, and 40 ms
                // with none resets it.
                if (swapNanos <= 55000000L && (droppedBefore <= 0 || swapNanos <= 30000000L)) {
                    tracker.overloadStreak = 0;
                } else if (++tracker.overloadStreak >= 30) {
                    FrameTimingSnapshot snapshot = this.stats;
                    String avgText = String.format("%.1f", snapshot.avgFrameMs);
                    String maxText = String.format("%.1f", snapshot.maxFrameMs);

                    giveUp("GL HDR tone-map overloaded (avgMs=" + avgText + " maxMs=" + maxText + " dropped=" + this.droppedFrameCount + ")", false);
                }
            }
        }
    }

    /**
     * Called with disableMode true after shader failures and false for streaks, overload or window
     * creation failure. The counters are copied into locals only for the log line.
     */
    public final void giveUp(String reason, boolean disableMode) {
        if (gaveUp) {
            return;
        }

        this.gaveUp = true;
        long frameCount = this.frameCount;
        long orderMatchedCount = this.orderMatchedCount;
        long unmatchedCount = this.unmatchedCount;
        long missingRpuCount = this.missingRpuCount;
        long reusedParamsCount = this.reusedParamsCount;
        long noParamsCount = this.noParamsCount;
        long skippedCount = this.skippedCount;
        // Records whether a window surface still existed when giving up.
        boolean windowAlive = !Objects.equals(this.windowSurface, EGL14.EGL_NO_SURFACE);

        StringBuilder sb = new StringBuilder("[DV] GPU reshaping gives up: ")
                .append(reason)
                .append(" (frames=")
                .append(frameCount)
                .append(" byOrder=")
                .append(orderMatchedCount)
                .append(" unmatched=")
                .append(unmatchedCount)
                .append(" missingRpu=")
                .append(missingRpuCount)
                .append(" reused=")
                .append(reusedParamsCount)
                .append(" noParams=")
                .append(noParamsCount)
                .append(" skipped=")
                .append(skippedCount)
                .append(" window=")
                .append(windowAlive)
                .append(")");

        Logger.log(log, TAG, 'e', sb.toString(), null);

        errorListener.invoke(reason, disableMode);
    }

    /**
     * The same surface is bound for drawing and reading. EGL_NO_SURFACE works only when the
     * context is surfaceless; any failure throws with the EGL error in hex.
     */
    public final void makeCurrent(EGLSurface eglSurface) {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new IllegalStateException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /** Runs the task on the GL thread, waiting up to 2000ms when called from another thread. */
    public final void runOnGlThread(Function0 task) {
        // When already on the GL thread, the task runs directly, because waiting for a task queued
        // on the current thread would block until the timeout.
        try {
            if (Objects.equals(Looper.myLooper(), glThread.getLooper())) {
                task.invoke();
                return;
            }

            CountDownLatch latch = new CountDownLatch(1);
            Runnable runnable = () -> {
                try {
                    task.invoke();
                } catch (Exception e) {
                    Logger.log(log, TAG, 'e', "[DV] GL task failed", e);
                } finally {
                    latch.countDown();
                }
            };

            // If post fails, the call returns without waiting. If 2000 ms pass, it only logs and
            // returns, and the task may still run afterwards.
            if (glHandler.post(runnable) && !latch.await(2000L, TimeUnit.MILLISECONDS)) {
                Logger.log(log, TAG, 'w', "[DV] GL thread did not answer in 2000ms", null);
            }
        } catch (InterruptedException e) {
            // The InterruptedException is thrown unchanged, without wrapping, through the
            // unchecked helper.
            throw sneakyThrow(e);
        }
    }

    /** Draws the last frame again, e.g. after the window surface was (re)created. */
    public final void redrawLastFrame() {
        // Nothing is drawn unless the last latched image was drawable and a window exists. Frames
        // are redrawn with presentation time 0; Dolby Vision reuses lastRpu, HDR uses
        // lastHdrParams or else fallbackParams, and redraw=true keeps HDR timing untouched.
        if (hasFrame && !Objects.equals(windowSurface, EGL14.EGL_NO_SURFACE)) {
            switch (outputMode.ordinal()) {
                case 0:
                    break;
                case 1: {
                    RpuFrame frame = lastRpu;
                    if (frame != null) {
                        drawDolbyVisionFrame(frame, 0L);
                    }
                    break;
                }
                case 2:
                case 3: {
                    HdrFrameParams last = lastHdrParams;
                    HdrFrameParams params = last == null ? fallbackParams : last;
                    if (params != null) {
                        drawHdrFrame(params, 0L, 0, true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Teardown order: move off the window, destroy it, free the programs while the context is
     * still current, release the SurfaceTexture, its Surface and the texture, then unbind and
     * destroy the pbuffer and the context. Failures are swallowed so the later steps still run.
     */
    public final void releaseGl() {
        if (!Objects.equals(windowSurface, EGL14.EGL_NO_SURFACE)) {
            try {
                // Binding the pbuffer first means the window is not current when it is destroyed.
                makeCurrent(pbufferSurface);
            } catch (Throwable ignored) {
                // Best effort: the window surface is destroyed anyway.
            }

            EGLDisplay display = eglDisplay;
            EGLSurface aSurface = windowSurface;

            EGL14.eglDestroySurface(display, aSurface);
            windowSurface = EGL14.EGL_NO_SURFACE;
        }

        var programs = programCache.values().iterator();

        while (programs.hasNext()) {
            Object obj = programs.next();
            GlProgram glProgram = (GlProgram) obj;

            try {
                glProgram.delete();
            } catch (Throwable ignored) {
                // Best effort release.
            }
        }

        programCache.clear();
        if (inputTexture != null) inputTexture.release();

        inputTexture = null;
        if (inputSurface != null) inputSurface.release();
        if (oesTextureId != 0) {
            try {
                int[] textures = {oesTextureId};
                GLES20.glDeleteTextures(1, textures, 0);
                GlUtil.checkGlError();
            } catch (Throwable ignored) {
                // Best effort release.
            }
        }

        oesTextureId = 0;

        if (!Objects.equals(eglContext, EGL14.EGL_NO_CONTEXT)) {
            // With a surfaceless context the pbuffer is EGL_NO_SURFACE, so the unbinding call here
            // is skipped and only the context is destroyed.
            if (!Objects.equals(pbufferSurface, EGL14.EGL_NO_SURFACE)) {
                EGLDisplay display = eglDisplay;
                EGLSurface aSurface = EGL14.EGL_NO_SURFACE;
                EGL14.eglMakeCurrent(display, aSurface, aSurface, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(eglDisplay, pbufferSurface);
            }
            try {
                EGLDisplay display = eglDisplay;
                GlUtil.destroyEglContext(display, eglContext);
            } catch (Throwable ignored) {
                // Best effort release.
            }
            eglContext = EGL14.EGL_NO_CONTEXT;
        }

        Logger.log(log, TAG, 'i', "[DV] reshape released after " + frameCount + " frames (byOrder=" + orderMatchedCount + " unmatched=" + unmatchedCount + " missingRpu=" + missingRpuCount + " reused=" + reusedParamsCount + " noParams=" + noParamsCount + " skipped=" + skippedCount + ")", null);
    }

    /**
     * Latches the next SurfaceTexture image, matches it to its queued metadata (by timestamp, else
     * by order) and draws it.
     */
    public final void renderNextFrame() {
        // Each call handles one new image. Its timestamp keys the lookup in pendingMetadata, and
        // any entries older than the match count as dropped frames.
        SurfaceTexture inputTexture = this.inputTexture;

        if (inputTexture == null) {
            return;
        }

        // updateTexImage needs the owning context current, so without a window the pbuffer (or no
        // surface, when surfaceless) is bound.
        if (Objects.equals(windowSurface, EGL14.EGL_NO_SURFACE)) {
            makeCurrent(pbufferSurface);
        }
        inputTexture.updateTexImage();
        long timestamp = inputTexture.getTimestamp();
        // A repeated timestamp returns before any counter changes.
        if (timestamp == lastTimestamp) {
            return;
        }
        lastTimestamp = timestamp;
        inputTexture.getTransformMatrix(texMatrix);
        this.frameCount += 1L;

        // On an exact match, every older entry belongs to a frame that never arrived. With keys
        // 100, 200 and 300 and an image at 300, both 100 and 200 are removed and counted as
        // dropped.
        Object metadata = pendingMetadata.remove(Long.valueOf(timestamp));
        int dropped;
        if (metadata != null) {
            Map older = pendingMetadata.headMap(Long.valueOf(timestamp));
            dropped = older.size();
            older.clear();
        } else {
            // Without a match, entries more than 2 s behind System.nanoTime are discarded as
            // dropped, then the oldest remaining entry is taken in order and its key becomes the
            // presentation time. With nothing left, time 0 means present at once.
            Map stale = pendingMetadata.headMap(Long.valueOf(System.nanoTime() - 2000000000L));
            dropped = stale.size();
            stale.clear();
            Map.Entry entry = pendingMetadata.pollFirstEntry();
            if (entry != null) {
                metadata = entry.getValue();
                timestamp = ((Number) entry.getKey()).longValue();
                this.orderMatchedCount += 1L;
            } else {
                this.unmatchedCount += 1L;
                timestamp = 0L;
            }
        }
        this.droppedFrameCount += (long) dropped;

        // Skipped frames clear hasFrame, so redrawLastFrame will not repeat an older image over
        // them.
        if (metadata == noParamsSentinel) {
            this.skippedCount += 1L;
            hasFrame = false;
            return;
        }
        hasFrame = true;

        VideoOutputMode mode = this.outputMode;
        boolean isHdrParams = metadata instanceof HdrFrameParams;
        // The RPU path runs for anything that is not HdrFrameParams while the mode is not an SDR
        // tone-map mode. That covers noRpuSentinel and null, which both reuse lastRpu.
        if (!isHdrParams && mode != VideoOutputMode.HDR_PQ_SDR && mode != VideoOutputMode.HDR_HLG_SDR) {
            RpuFrame frame = metadata instanceof RpuFrame ? (RpuFrame) metadata : null;
            if (frame == null) {
                frame = lastRpu;
                if (frame != null) {
                    this.reusedParamsCount += 1L;
                } else {
                    this.noParamsCount += 1L;
                }
            }
            long frames = this.frameCount;
            // Summary logs appear at frame 48 and then at every 600th frame.
            if (frames % 600L == 0L || frames == 48L) {
                Logger.log(log, TAG, 'i', "[DV] reshape frames=" + frames + " byOrder=" + orderMatchedCount + " unmatched=" + unmatchedCount + " missingRpu=" + missingRpuCount + " reused=" + reusedParamsCount + " noParams=" + noParamsCount + " skipped=" + skippedCount + " pending=" + pendingMetadata.size(), null);
            }
            if (frame == null) {
                reportUndrawable("no RPU yet");
                return;
            }
            lastRpu = frame;
            // Without a window the frame is only recorded in lastRpu, so attaching a window later
            // can redraw it. The streak resets either way.
            if (!Objects.equals(windowSurface, EGL14.EGL_NO_SURFACE)) {
                drawDolbyVisionFrame(frame, timestamp);
            }
            undrawableStreak = 0;
            return;
        }

        // Params are taken from this frame, else from the last frame, else from fallbackParams;
        // both reuse cases count as reused.
        HdrFrameParams params = isHdrParams ? (HdrFrameParams) metadata : null;
        if (params == null) {
            params = lastHdrParams;
            if (params == null) {
                params = this.fallbackParams;
            }
            if (params != null) {
                this.reusedParamsCount += 1L;
            } else {
                this.noParamsCount += 1L;
            }
        }
        long frames = this.frameCount;
        if (frames % 600L == 0L || frames == 48L) {
            FrameTimingSnapshot snapshot = stats;
            String avgText = String.format("%.2f", snapshot.avgFrameMs);
            String p95Text = String.format("%.2f", snapshot.p95FrameMs);
            String maxText = String.format("%.2f", snapshot.maxFrameMs);
            Logger.log(log, TAG, 'i', "[DV] hdrtm mode=" + mode + " frames=" + frames + " avgMs=" + avgText + " p95Ms=" + p95Text + " maxMs=" + maxText + " dropped=" + droppedFrameCount + " yuv=" + yuvTargetSupported, null);
        }
        if (params == null) {
            reportUndrawable("no HDR params yet");
            return;
        }
        lastHdrParams = params;
        // As on the RPU path, the params are kept even without a window so a later attach can
        // redraw them.
        if (!Objects.equals(windowSurface, EGL14.EGL_NO_SURFACE)) {
            drawHdrFrame(params, timestamp, dropped, false);
        }
        undrawableStreak = 0;
    }

    /**
     * Moves the EGL window surface onto the given surface, preferring a BT.2020 PQ window and
     * falling back to SDR output when that cannot be created.
     */
    public final void setOutputSurface(Surface surface) {
        // Re-attaching the same valid surface with a live window only redraws. Any other call
        // first destroys the old window while the pbuffer is current.
        if (surface != null && surface == outputSurface && !Objects.equals(windowSurface, EGL14.EGL_NO_SURFACE)) {
            redrawLastFrame();
            return;
        }
        if (!Objects.equals(windowSurface, EGL14.EGL_NO_SURFACE)) {
            makeCurrent(pbufferSurface);
            EGL14.eglDestroySurface(eglDisplay, windowSurface);
            windowSurface = EGL14.EGL_NO_SURFACE;
            outputSurface = null;
        }
        // A null or invalid surface leaves the renderer detached; frames are still latched and
        // their metadata kept.
        if (surface != null && surface.isValid()) {
            EGLSurface created;
            // If the PQ window fails, output switches to SDR for good. Every cached program is
            // freed, because both shader sources depend on bt2020PqOutput and HDR keys do not
            // record it. currentShader is cleared so uniforms are uploaded again.
            if (bt2020PqOutput) {
                // EGL_GL_COLORSPACE_KHR = EGL_GL_COLORSPACE_BT2020_PQ_EXT
                int[] pqAttrs = {12445, 13120, EGL14.EGL_NONE};
                created = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, pqAttrs, 0);
                if (created == null || created.equals(EGL14.EGL_NO_SURFACE)) {
                    Logger.log(log, TAG, 'w', "[DV] no BT.2020 PQ window (0x" + Integer.toHexString(EGL14.eglGetError()) + "): SDR output", null);
                    bt2020PqOutput = false;
                    for (Object obj : programCache.values()) {
                        GlProgram glProgram = (GlProgram) obj;
                        try {
                            glProgram.delete();
                        } catch (Throwable ignored) {
                            // Best effort release; the shaders are rebuilt for SDR output.
                        }
                    }
                    programCache.clear();
                    currentShader = null;
                    created = null;
                }
            } else {
                created = null;
            }
            if (created == null) {
                // The fallback window uses default attributes with the config chosen in init,
                // which may still be the 10-bit one.
                created = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
            }
            if (created != null && !created.equals(EGL14.EGL_NO_SURFACE)) {
                windowSurface = created;
                outputSurface = surface;
                // Resetting the peak forces SMPTE 2086 metadata onto the new window at the next
                // Dolby Vision draw, and the new window is made current before the redraw.
                lastMetadataPeak = -1;
                makeCurrent(created);
                redrawLastFrame();
                return;
            }
            String message = "eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError());
            Logger.log(log, TAG, 'e', "[DV] " + message + " (recording=" + recording + ")", null);
            // Outside recording, a failed window creation is only logged.
            if (recording) {
                giveUp(message, false);
            }
        }
    }

    /**
     * SurfaceHolder callbacks arrive off the GL thread, so each one hands its work to
     * runOnGlThread and blocks for up to 2000 ms.
     */
    @Override
    public final void surfaceChanged(@androidx.annotation.NonNull SurfaceHolder holder, int format, int width, int height) {
        Logger.log(log, TAG, 'i', "[DV] window surface changed " + width + "x" + height, null);

        runOnGlThread(new SurfaceAttachTask(this, holder, 0));
    }

    @Override
    public final void surfaceCreated(@androidx.annotation.NonNull SurfaceHolder holder) {
        Logger.log(log, TAG, 'i', "[DV] window surface created", null);

        runOnGlThread(new SurfaceAttachTask(this, holder, 1));
    }

    /**
     * The wait matters most here: a SurfaceHolder surface must not be used after surfaceDestroyed
     * returns.
     */
    @Override
    public final void surfaceDestroyed(@androidx.annotation.NonNull SurfaceHolder holder) {
        Logger.log(log, TAG, 'i', "[DV] window surface destroyed", null);

        runOnGlThread(new DetachTimingTask(this, 0));
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast to T is never checked at runtime, so the original
        // checked exception propagates while the compiler sees only RuntimeException. Returning
        // that type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}

/*
 * Wraps a native subtitle renderer library behind a single shared instance, loading its native
 * libraries at most once and guarding every native call. Callers first use create, which triggers
 * the load and returns a handle. That handle is then passed to the track, sizing, font, style and
 * render methods, and finally to destroy. Those methods do nothing when the handle is 0 or the
 * library is not loaded. Native throwables never escape: value-returning methods turn them into
 * false, 0 or -1, and void methods pass them to a helper. Load state lives in two volatile static
 * flags, and the lock object serialises the one load attempt.
 */
package io.telrivo.player.ass;

import kotlin.NoWhenBranchMatchedException;
import kotlin.ResultKt;

import android.graphics.Bitmap;
import android.util.Log;

import app.subtitle.ass.AssStyleOverride;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.CharsKt;

public final class LibassNative {
    /**
     * Shared instance; ensureLoaded calls nativeGetVersion through it.
     */
    public static final LibassNative instance = new LibassNative();

    public static final Object lock = new Object();

    /**
     * True only after both libraries loaded and reported a positive version; every method except
     * create checks it before calling native code, and reportUnavailable clears it.
     */
    public static volatile boolean loaded;

    /**
     * Set once the first load attempt ends, so a failed load is never retried and later calls
     * return false without taking the lock, while calls during the attempt wait for its outcome.
     */
    public static volatile boolean loadAttempted;

    /**
     * Returns a native handle, or 0 when loading fails or the native call throws; 0 is the value
     * every other method rejects.
     */
    public final long create(String fontsDir, String defaultFont, boolean ignoreEmbeddedFonts) {
        if (!ensureLoaded()) {
            return 0L;
        }
        try {
            return nativeCreate(fontsDir, defaultFont, ignoreEmbeddedFonts);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Returns false for a zero handle, an unloaded library or a native failure, without telling
     * these cases apart.
     */
    public final boolean initTrackCodecPrivate(long renderer, byte[] codecPrivate) {
        if (renderer == 0L || !loaded) return false;
        try {
            return nativeInitTrackCodecPrivate(renderer, codecPrivate);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public final boolean loadMemoryTrack(long renderer, byte[] fullAssBytes) {
        // An empty array is rejected before any native call and reported as false.
        if (renderer == 0L || !loaded || fullAssBytes.length == 0) return false;
        try {
            return nativeLoadMemoryTrack(renderer, fullAssBytes);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public final void processChunk(long renderer, byte[] bytes, long startMs, long durationMs) {
        // Empty chunks are dropped silently; start and duration are passed through in milliseconds
        // unchanged.
        if (renderer == 0L || !loaded || bytes.length == 0) return;
        try {
            nativeProcessChunk(renderer, bytes, startMs, durationMs);
        } catch (Throwable ex) {
            ResultKt.createFailure(ex);
        }
    }

    public final void clearTrack(long renderer) {
        if (renderer == 0L || !loaded) return;
        try {
            nativeClearTrack(renderer);
        } catch (Throwable ex) {
            ResultKt.createFailure(ex);
        }
    }

    public final void setFrameSize(long renderer, int canvasW, int canvasH, int videoW, int videoH) {
        if (renderer == 0L || !loaded) return;
        try {
            nativeSetFrameSize(renderer, canvasW, canvasH, videoW, videoH);
        } catch (Throwable ex) {
            ResultKt.createFailure(ex);
        }
    }

    public final void addFont(long renderer, String name, byte[] data) {
        Intrinsics.checkNotNullParameter(data, "data");
        if (renderer == 0L || !loaded || data.length == 0) return;
        try {
            nativeAddFont(renderer, name, data);
        } catch (Throwable ex) {
            ResultKt.createFailure(ex);
        }
    }

    /**
     * Silently ignored when the handle is 0 or the library is unloaded, so a style set before
     * create has no effect.
     */
    public final void setStyleOverride(long renderer, AssStyleOverride ovr) {
        Intrinsics.checkNotNullParameter(ovr, "style");
        if (renderer == 0L || !loaded) return;
        // Tri-state for native side: -1 = not set, 1 = bold, 0 = not bold
        int bold;
        Boolean boolBoldOrNull = ovr.bold;
        if (boolBoldOrNull == null) {
            bold = -1;
        } else if (boolBoldOrNull.equals(true)) {
            bold = 1;
        } else if (boolBoldOrNull.equals(false)) {
            bold = 0;
        } else {
            throw new NoWhenBranchMatchedException();
        }
        try {
            // Each nullable colour becomes a raw int plus a presence flag, so 0 stays a usable
            // colour: a null outline sends 0 with false, while an explicit 0 sends 0 with true.
            nativeSetStyleOverride(renderer, ovr.customised, ovr.fontScale, ovr.colorArgb != null ? ovr.colorArgb : 0, ovr.colorArgb != null, bold, ovr.outlineArgb != null ? ovr.outlineArgb : 0, ovr.outlineArgb != null, ovr.backgroundArgb != null ? ovr.backgroundArgb : 0, ovr.backgroundArgb != null);
        } catch (Throwable ex) {
            ResultKt.createFailure(ex);
        }
    }

    /**
     * Returns the native result, or -1 for a zero handle, an unloaded library or a native failure.
     */
    public final int renderFrame(long renderer, long displayAtMs, Bitmap bitmap, int changeId, boolean force) {
        if (renderer == 0L || !loaded) return -1;
        try {
            return nativeRenderFrame(renderer, displayAtMs, bitmap, changeId, force);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    public final void destroy(long renderer) {
        if (renderer == 0L || !loaded) return;
        try {
            nativeDestroy(renderer);
        } catch (Throwable ex) {
            ResultKt.createFailure(ex);
        }
    }

    /**
     * Double-checked: the flags are read first without the lock as a fast path, then read again
     * under it so only one thread ever loads.
     */
    public final boolean ensureLoaded() {
        if (loaded) return true;
        if (loadAttempted) return false;
        synchronized (lock) {
            if (loaded) return true;
            if (loadAttempted) return false;
            try {
                System.loadLibrary("fribidi");
                System.loadLibrary("telrivo_ass");
                int version = instance.nativeGetVersion();
                // A zero or negative version counts as failure; loaded stays false while
                // loadAttempted is still set by the finally below.
                if (version <= 0) {
                    reportUnavailable("invalid version=" + version);
                    return loaded;
                }
                // Set before the logging block, whose own try means a logging failure cannot undo
                // a successful load.
                loaded = true;
                try {
                    CharsKt.checkRadix(16);
                    // Version is logged in hex, for example 4096 becomes "1000".
                    String hex = Integer.toString(version, 16);
                    Intrinsics.checkNotNullExpressionValue(hex, "toString(...)");
                    Log.i("LibassNative", "[ASS] libass loaded version=0x".concat(hex));
                } catch (Throwable metaEx) {
                    ResultKt.createFailure(metaEx);
                }
            } catch (UnsatisfiedLinkError linkError) {
                // Each failure kind is logged by name and leaves loaded false for good.
                reportUnavailable("UnsatisfiedLinkError");
            } catch (SecurityException securityError) {
                reportUnavailable("SecurityException");
            } catch (Throwable ex) {
                reportUnavailable(ex.getClass().getSimpleName());
            } finally {
                loadAttempted = true;
            }
            return loaded;
        }
    }

    /**
     * Forces loaded to false and logs a warning, catching any logging failure so this method
     * itself never throws.
     */
    public static void reportUnavailable(String reason) {
        loaded = false;
        try {
            Log.w("LibassNative", "[ASS] libass unavailable (" + reason + "); falling back to Exo SsaParser");
        } catch (Throwable logEx) {
            ResultKt.createFailure(logEx);
        }
    }

    private final native void nativeAddFont(long renderer, String name, byte[] data);

    private final native void nativeClearTrack(long renderer);

    private final native long nativeCreate(String fontsDir, String defaultFont, boolean ignoreEmbeddedFonts);

    private final native void nativeDestroy(long renderer);

    private final native int nativeGetVersion();

    private final native boolean nativeInitTrackCodecPrivate(long renderer, byte[] codecPrivate);

    private final native boolean nativeLoadMemoryTrack(long renderer, byte[] fullAssBytes);

    private final native void nativeProcessChunk(long renderer, byte[] bytes, long startMs, long durationMs);

    private final native int nativeRenderFrame(long renderer, long displayAtMs, Bitmap bitmap, int changeId, boolean force);

    private final native void nativeSetFrameSize(long renderer, int canvasW, int canvasH, int videoW, int videoH);

    private final native void nativeSetStyleOverride(long renderer, boolean enabled, double fontScale, int rawColor, boolean hasColor, int rawBold, int rawOutline, boolean hasOutline, int rawBackground, boolean hasBackground);
}

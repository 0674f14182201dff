/*
 * Loads the telrivo_core native library at most once per process and exposes native calls that push
 * float PCM samples, flush, and signal end of input for a handle. Callers should get true from
 * ensureLoaded before using the native methods, because an unbound native method throws
 * UnsatisfiedLinkError.
 */
package io.telrivo.player;

import android.util.Log;

public final class TelrivoSttJni {

    public static final TelrivoSttJni INSTANCE = new TelrivoSttJni();

    /**
     * Both flags are volatile, so the lock-free checks at the top of ensureLoaded see the values
     * written inside the synchronized block.
     */
    public static volatile boolean loaded = false;
    public static volatile boolean loadAttempted = false;
    public static final Object lock = new Object();

    private static final String TAG = "TelrivoSttJni";

    /**
     * Loads {@code libcuvee_core.so} on the first call; later calls reuse that outcome.
     *
     * @return true if the library is available, false if loading failed
     */
    public static boolean ensureLoaded() {
        // Once an attempt has finished, later calls return its outcome without taking the lock. A
        // failed load is never retried.
        if (loaded) return true;
        if (loadAttempted) return false;
        synchronized (lock) {
            // These checks are repeated under the lock because another thread may have finished
            // the attempt between the first checks and entering the block.
            if (loaded) return true;
            if (loadAttempted) return false;
            // The flag is set before loading, so even an error that is not caught below still
            // counts as the one attempt, and later calls return false.
            loadAttempted = true;
            try {
                System.loadLibrary("telrivo_core");
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
                try {
                    Log.w(TAG, "[AI-STT] libcuvee_core.so unavailable: " + e.getMessage());
                } catch (Throwable t) { kotlin.ResultKt.createFailure(t); }
                loaded = false;
            } catch (SecurityException e) {
                try {
                    Log.w(TAG, "[AI-STT] libcuvee_core.so load denied: " + e.getMessage());
                } catch (Throwable t) { kotlin.ResultKt.createFailure(t); }
                loaded = false;
            }
            return loaded;
        }
    }

    public final native int nativeEof(long handle);

    public final native int nativeFlush(long handle, long timestamp);

    public final native int nativePushPcm(long handle, float[] samples, int count, long timestamp);
}

/*
 * Wraps a delegate load control and forwards most calls unchanged. d vetoes further loading once
 * the pool's r times p reaches maxBufferBytes, before the delegate is asked. e can report enough
 * buffered even when the delegate says no. b reads the delegate's n field instead of calling its
 * b, j always returns false, and i builds an a1.l around the delegate and player id.
 */
package io.telrivo.player;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;

import kotlin.jvm.internal.Intrinsics;

/**
 * Load control that forwards to a delegate. {@link #d} only consults the
 * delegate while the allocator holds fewer than {@code maxBufferBytes} bytes;
 * {@link #e} can additionally return true once a short buffer is available.
 */
public final class BufferAwareLoadControl implements v0.o0_2 {
    public final v0.g_2 delegate;
    public final l1.f_2 bufferPool;
    public final int maxBufferBytes;

    /**
     * When true and the parameters' {@code f} flag is not set, {@link #e}
     * also returns true once 900 ms of playout are buffered (at most half
     * of the parameters' {@code g} duration when that is set).
     */
    public volatile boolean backBufferEnabled = false;

    public BufferAwareLoadControl(
            v0.g_2 delegate,
            l1.f_2 bufferPool,
            int maxBufferBytes
    ) {
        this.delegate = delegate;
        this.bufferPool = bufferPool;
        this.maxBufferBytes = maxBufferBytes;
    }

    @Override
    public final void f(w0.c0_2 playerId) {
        delegate.f(playerId);
    }

    @Override
    public final void c(
            v0.n0_2 parameters,
            TrackGroupArray trackGroups,
            ExoTrackSelection[] trackSelections
    ) {
        Intrinsics.checkNotNullParameter(trackGroups, "trackGroups");
        Intrinsics.checkNotNullParameter(trackSelections, "trackSelections");
        delegate.c(parameters, trackGroups, trackSelections);
    }

    @Override
    public final void g(w0.c0_2 playerId) {
        delegate.g(playerId);
    }

    @Override
    public final void h(w0.c0_2 playerId) {
        delegate.h(playerId);
    }

    @Override
    public final l1.b_2 i(w0.c0_2 playerId) {
        return new a1.l(delegate, playerId);
    }

    @Override
    public final boolean a(v0.n0_2 params) {
        return delegate.a(params);
    }

    @Override
    public final long b(w0.c0_2 playerId) {
        return delegate.n;
    }

    @Override
    public final boolean d(
            w0.c0_2 playerId,
            Timeline timeline,
            MediaSource.MediaPeriodId mediaPeriodId,
            long loadingPositionUs
    ) {
        Intrinsics.checkNotNullParameter(timeline, "timeline");
        Intrinsics.checkNotNullParameter(mediaPeriodId, "mediaPeriodId");
        int currentBuffered;
        l1.f_2 dBufferPool = bufferPool;
        synchronized (dBufferPool) {
            // Read under the pool's monitor so the two fields are taken together.
            currentBuffered = dBufferPool.r * dBufferPool.p;
        }
        // The cap is checked first, so the delegate is not consulted at or above maxBufferBytes;
        // for example, a cap of 1000 with r 10 and p 100 stops loading.
        return currentBuffered < maxBufferBytes
            && delegate.d(playerId, timeline, mediaPeriodId, loadingPositionUs);
    }

    @Override
    public final boolean e(v0.n0_2 params) {
        if (delegate.e(params)) return true;
        // Applies only when backBufferEnabled is on and params.f is false; otherwise the
        // delegate's answer stands.
        if (backBufferEnabled && !params.f) {
            long bufferedUs = p0.p0_2.G(params.d, params.e);
            long threshold = p0.p0_2.V(900);
            // -9223372036854775807L is C.TIME_UNSET
            if (params.g != -9223372036854775807L) {
                // Half of g caps the threshold; for example, g of 600 gives 300 whenever V(900) is
                // larger.
                threshold = Math.min(params.g / 2L, threshold);
            }
            // A threshold of zero or less, as when g is 0 or 1, passes at once.
            if (threshold <= 0 || bufferedUs >= threshold) return true;
        }
        return false;
    }

    @Override
    public final boolean j(w0.c0_2 playerId) {
        return false;
    }
}

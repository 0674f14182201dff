/*
 * Two-argument callback whose kind picks the behaviour. Kind 0 handles a failure report from an
 * audio bypass running in disk cache mode; every other kind forwards to a frame capture from a
 * surface on the video view. For kind 0, first is the bypass, second is the start request whose
 * session id tags the follow-up work, and the arguments are an epoch value and a reason string.
 * Under the bypass state lock it switches to reading a cached track directly, falls back once to a
 * tee stream, or clears the queue and gives up. It then logs the switch, or sends an error event,
 * outside the lock.
 */
package io.telrivo.player;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Two-argument callback shared by several call sites; {@code kind} selects which one runs.
 */
public final class CacheDegradeCallback implements Function2 {
    public final int kind;
    public final Object first;
    public final Object second;

    public CacheDegradeCallback(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (kind) {
            case 0: {
                AudioBypass bypass = (AudioBypass) this.first;
                AudioBypassStartRequest activeRequest = (AudioBypassStartRequest) this.second;
                long reportedEpoch = (Long) p1;
                String cause = (String) p2;
                Intrinsics.checkNotNullParameter(cause, "reason");
                long sessionId = activeRequest.sessionId;
                Object obj = bypass.stateLock;
                CacheMode degradedMode;
                long posMs;
                synchronized (obj) {
                    // Stale reports are dropped. The bypass must still be running in disk mode,
                    // and the reported value must equal the current epoch, so a failure raised
                    // before a later seek or mode change does nothing.
                    if (!bypass.running || bypass.mode != CacheMode.DISK || reportedEpoch != bypass.epoch.get()) {
                        return Unit.INSTANCE;
                    }
                    // Bumping the epoch invalidates work tagged with the old value; the new value
                    // tags the seek and the stream or fetch started below.
                    long epoch = bypass.epoch.incrementAndGet();
                    posMs = bypass.positionMs.get();
                    // Negative positions clamp to 0, so the anchor and the microsecond start
                    // (posMs × 1000, e.g. 2500 ms becomes 2,500,000) are never negative.
                    if (posMs < 0) {
                        posMs = 0;
                    }
                    bypass.teeAnchor = posMs;
                    bypass.sink = null;
                    String sourceId = bypass.sourceId;
                    // The cached source is looked up only when a flush is pending and the source
                    // id is non-empty. Otherwise the code goes straight to the fallback check.
                    AudioTrackInfo source = (bypass.pendingFlush && sourceId != null && sourceId.length() > 0) ? bypass.bufferStage.findSource(sourceId, bypass.sinkId, bypass.sourceKey) : null;
                    if (source != null && bypass.stateHolder.isSupportedFormat(source.format)) {
                        // Switch to reading the cached track directly.
                        bypass.pendingFlush = false;
                        degradedMode = bypass.mode = CacheMode.TAP;
                        bypass.pipeline.stopStream();
                        bypass.enqueueSeek(epoch, sessionId, posMs);
                        AudioChunkCache mediaCache = bypass.bufferStage;
                        Intrinsics.checkNotNull(sourceId);
                        mediaCache.fetchFromPosition(sourceId, source.trackId, source.trackOrdinal, epoch, posMs * 1000L, new CacheSeedCollector(bypass, epoch, activeRequest));
                    } else if (bypass.fallbackEnabled) {
                        bypass.pendingFlush = false;
                        bypass.fallbackEnabled = false;
                        degradedMode = bypass.mode = CacheMode.TEE;
                        bypass.bufferStage.reset();
                        bypass.enqueueSeek(epoch, sessionId, posMs);
                        bypass.pipeline.startStream(epoch, sessionId, posMs * 1000);
                    } else {
                        // With no alternative left, the queued data is dropped and threads waiting
                        // on waitLock are woken so they stop waiting.
                        bypass.queue.clear();
                        synchronized (bypass.waitLock) {
                            bypass.waitLock.notifyAll();
                        }
                        degradedMode = null;
                    }
                }
                // Logging and event delivery run after the lock is released. A null mode means no
                // fallback was found, so the reason is reported as an error event instead.
                if (degradedMode != null) {
                    try {
                        Log.w("AcmeAudioBypass", "[AI-STT] cache-side degraded to " + degradedMode.value + " (anchor=" + posMs + "ms): " + cause);
                    } catch (Throwable e) {
                        kotlin.ResultKt.createFailure(e);
                    }
                } else {
                    bypass.sendEvent(MapsKt.mapOf(new Pair("type", "audioBypass"), new Pair("event", "error"),
                            new Pair("message", cause)));
                }
                return Unit.INSTANCE;
            }
            default:
                // Other kinds treat first and second as a surface and a handler, and pass the
                // bitmap and the callback arguments through to the view's frame capture.
                return ExoVideoPlatformView.captureSurfaceFrame((Surface) this.first, (Handler) this.second, (Bitmap) p1, (Function1) p2);
        }
    }
}

/*
 * Feeds decoded audio to a native speech bridge (TelrivoSttJni) and, on a decoder failure, switches
 * the session from the TAP or DISK mode to TEE. The `epoch` counter gates all work: resetState and
 * fallBackToTee increment it, and pushPcm, enqueueChunk and fallBackToTee drop work whose captured
 * epoch no longer matches. `stateLock` guards mode and session changes, `decodeLock` serializes
 * native pushes, and `waitLock` holds pushPcm's retry backoff, which enqueueSeek and resetState
 * cut short with notifyAll. decodeFrame turns encoded chunks into PCM through a reusable
 * FrameSink, and the bounded `queue` carries seek windows, flush markers and a wake-up event to a
 * worker thread.
 */
package io.telrivo.player;

import kotlin.ResultKt;
import android.util.Log;

import androidx.media3.decoder.ffmpeg.CuveeFfmpegDecoderBridge;

import androidx.media3.common.Format;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public final class AudioBypass {
    public final AudioChunkCache bufferStage;
    public final AudioTimestampProcessor pipeline;
    public final DecoderState stateHolder;
    public final kotlin.jvm.functions.Function1 eventSink;
    public final String tag;
    public final androidx.media3.datasource.DataSource.Factory trackSource;
    public final TelrivoSttJni stt;
    public final Object stateLock = new Object();
    public final Object decodeLock = new Object();
    public final Object waitLock = new Object();

    /**
     * Starts at 0 and only grows. Any pusher, decoder or fallback that holds an older value gives
     * up.
     */
    public final AtomicLong epoch = new AtomicLong(0L);
    /**
     * Capacity 2048. Producers evict the oldest entry rather than block when it is full.
     */
    public final java.util.concurrent.ArrayBlockingQueue queue;
    /**
     * Starts at -1, which no epoch value can equal, until enqueueSeek records the epoch of a seek.
     */
    public final AtomicLong seekEpoch;
    public volatile boolean running;
    public volatile CacheMode mode;
    public volatile boolean ready;
    public volatile long anchorPosition;
    public String sourceId;
    public String sinkId;
    public volatile boolean pendingFlush;
    public volatile boolean fallbackEnabled;
    public volatile long teeAnchor;
    public volatile CacheSideLoader sink;
    public Thread worker;
    public volatile boolean stopping;
    public Integer sourceKey;
    public final AtomicLong positionMs = new AtomicLong(0L);
    public final AtomicLong counter = new AtomicLong(0L);

    /**
     * Backoff for a "sink busy" push result: attempt 0 waits 10 ms, attempt 1 waits 25 ms, and
     * attempt 2 and later wait 50 ms.
     */
    public static final long[] STEP_DELAYS_MS = new long[]{10L, 25L, 50L};

    public AudioBypass(
            AudioChunkCache bufferStage,
            AudioTimestampProcessor pipeline,
            kotlin.jvm.functions.Function1 eventSink,
            androidx.media3.datasource.DataSource.Factory trackSource
    ) {
        this.seekEpoch = new AtomicLong(-1L);
        this.queue = new java.util.concurrent.ArrayBlockingQueue(2048);
        this.stt = TelrivoSttJni.INSTANCE;
        this.stateHolder = DecoderState.INSTANCE;
        this.tag = "exo-audio-bypass";
        this.bufferStage = bufferStage;
        this.pipeline = pipeline;
        this.eventSink = eventSink;
        this.trackSource = trackSource;

        // Registers this bypass as the buffer stage's chunk listener and as the pipeline's sample
        // sink, position supplier and error listener. The two ChunkListener instances differ only
        // in their selector argument.
        bufferStage.chunkListener = new ChunkListener(this, 0);
        pipeline.fallbackPositionSupplier = new ValueSupplier(1, this);
        ChunkListener fs = new ChunkListener(this, 1);
        DispatchAdapter ep = new DispatchAdapter(0, this);
        pipeline.sampleSink = fs;
        pipeline.errorListener = ep;
    }

    /**
     * Returns true on a push result of 0 or on empty input. Returns false when the session
     * stopped, the epoch or mode changed, the thread was interrupted, or the push failed fatally.
     * Result -4 retries after a backoff with no limit on the number of attempts.
     */
    public static boolean pushPcm(AudioBypass bypass, long epoch, long sessionId, CacheMode mode, float[] pcm, long timestampMs) {
        if (pcm.length == 0) {
            return true;
        }
        int attempt = 0;
        while (true) {
            int pushCode;
            synchronized (bypass.decodeLock) {
                // Each attempt rechecks the session under decodeLock, so a retry after a reset
                // never reaches the native side.
                if (bypass.running && epoch == bypass.epoch.get()) {
                    if (mode != null && mode != bypass.mode) {
                        return false;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }
                    TelrivoSttJni bridge = bypass.stt;
                    int nativeLen = pcm.length;
                    if (nativeLen >= 0 && nativeLen <= pcm.length) {
                        // The -100 code survives when the library cannot be loaded or its symbol
                        // is missing. That code then takes the fatal path below.
                        pushCode = -100;
                        if (TelrivoSttJni.ensureLoaded()) {
                            try {
                                pushCode = bridge.nativePushPcm(sessionId, pcm, nativeLen, timestampMs);
                            } catch (UnsatisfiedLinkError missingLibrary) {
                                // native library unavailable: keep the "not loaded" code
                            }
                        }
                    } else {
                        pushCode = -5;
                    }
                } else {
                    return false;
                }
            }
            if (pushCode == 0) {
                return true;
            }
            // Any code other than 0 and -4 is fatal. It tears down the whole session and emits an
            // error event.
            if (pushCode != -4) {
                String msg = "Rust STT push_pcm failed (code=" + pushCode + ")";
                CacheSideLoader releaseSink = null;
                // Rechecks under stateLock, because another thread may have reset or changed modes
                // since the push. Without this check, a stale pusher would tear down a newer
                // session.
                synchronized (bypass.stateLock) {
                    if (!bypass.running || epoch != bypass.epoch.get()) {
                        return false;
                    }
                    if (mode != null && mode != bypass.mode) {
                        return false;
                    }
                    releaseSink = (CacheSideLoader) bypass.resetState().getFirst();
                }
                // resetState only cancels the sink. The blocking stop runs after stateLock is
                // released, as in stop() and pause().
                if (releaseSink != null) {
                    releaseSink.stop();
                }
                try {
                    Log.w("TelrivoAudioBypass", "[AI-STT] fatal sink error, stopping bypass: " + msg);
                } catch (Throwable t) {
                    ResultKt.createFailure(t);
                }
                Pair[] errData = new Pair[]{
                        new Pair("type", "audioBypass"),
                        new Pair("event", "error"),
                        new Pair("message", msg)};
                bypass.sendEvent(MapsKt.mapOf(errData));
                return false;
            }
            // -4: the sink cannot take the samples yet, back off and push again
            if (!bypass.running || epoch != bypass.epoch.get() ||
                    (mode != null && mode != bypass.mode) ||
                    Thread.currentThread().isInterrupted()) {
                return false;
            }
            long delay = STEP_DELAYS_MS[Math.min(attempt, STEP_DELAYS_MS.length - 1)];
            attempt++;
            // Conditions are checked again while holding waitLock. resetState and enqueueSeek
            // change state before calling notifyAll under this lock, so this thread either sees
            // the change or is already waiting when the wake-up arrives.
            synchronized (bypass.waitLock) {
                if (!bypass.running || epoch != bypass.epoch.get() ||
                        (mode != null && mode != bypass.mode) ||
                        Thread.currentThread().isInterrupted()) {
                    return false;
                }
                try {
                    bypass.waitLock.wait(delay);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag so the caller's loop also sees the interruption.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    /** Instance form of pushPcm, the target of the accumulators' push references. */
    public final boolean pushIfCurrentGeneration(long epoch, long sessionId, CacheMode mode, float[] pcm, long timestampMs) {
        return pushPcm(this, epoch, sessionId, mode, pcm, timestampMs);
    }

    /**
     * Waits at most one second. Joining the current thread would only sit out the timeout, so that
     * case is skipped.
     */
    public static void joinThread(Thread thread) {
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Requires the third argument to equal the current epoch and be at least emittedEpoch. When
     * seekEpoch also equals it, emittedEpoch must be at least that value too, which forces the two
     * to be equal. Example: value 5 and position 3 pass with seekEpoch 4 but fail with seekEpoch
     * 5.
     */
    public static boolean isAnchorValid(AudioBypass bypass, Ref.LongRef emittedEpoch, long epoch) {
        return epoch == bypass.epoch.get() &&
                epoch >= emittedEpoch.element &&
                (bypass.seekEpoch.get() != epoch || emittedEpoch.element >= epoch);
    }

    /**
     * `decoder` holds the current FrameSink and `decoderFormat` the Format it was configured with.
     * `currentEpoch` tracks the epoch of the chunks being decoded. Returns true only if the chunk
     * was queued and `outcome.element` is still set afterwards.
     */
    public static boolean decodeFrame(
            AudioBypass bypass,
            Ref.LongRef currentEpoch,
            Ref.ObjectRef decoder,
            AudioResampler resampler,
            PcmAccumulator pcmAccumulator,
            Ref.ObjectRef decoderFormat,
            Ref.LongRef emittedEpoch,
            EncodedChunk chunk,
            long sessionId,
            CacheMode mode
    ) {
        if (!bypass.running || !isAnchorValid(bypass, emittedEpoch, chunk.epoch) || mode != bypass.mode) {
            return false;
        }

        // A chunk time that differs from the tracked position marks a discontinuity. The decoder
        // is flushed, and the resampler and sample count are cleared, so audio from before the
        // jump is not joined with audio after it.
        if (currentEpoch.element != chunk.epoch) {
            FrameSink dec = (FrameSink) decoder.element;
            if (dec != null) {
                dec.flush();
            }
            resampler.reset();
            pcmAccumulator.sidecarBatchSamples = 0;
            currentEpoch.element = chunk.epoch;
        }

        // initData is compared entry by entry, by content, so a format with different init bytes
        // gets a new decoder.
        boolean canReuse = decoder.element != null &&
                decoderFormat.element != null &&
                Intrinsics.areEqual(((Format) decoderFormat.element).sampleMimeType, chunk.format.sampleMimeType) &&
                ((Format) decoderFormat.element).channelCount == chunk.format.channelCount &&
                ((Format) decoderFormat.element).sampleRate == chunk.format.sampleRate &&
                ((Format) decoderFormat.element).pcmEncoding == chunk.format.pcmEncoding &&
                Arrays.deepEquals(((Format) decoderFormat.element).initializationData.toArray(), chunk.format.initializationData.toArray());

        if (!canReuse) {
            FrameSink old = (FrameSink) decoder.element;
            if (old != null) {
                old.release();
            }
            String mimeType = chunk.format.sampleMimeType;
            FrameSink created;
            // A null MIME type, or one that is neither raw nor supported by the FFmpeg bridge,
            // leaves no decoder. This causes a fallback below.
            if (mimeType == null) {
                created = null;
            } else if (mimeType.equals("audio/raw")) {
                created = new PcmDecoder();
            } else if (CuveeFfmpegDecoderBridge.supportsFormat(mimeType)) {
                FfmpegAudioDecoder ffmpegSink = new FfmpegAudioDecoder();
                created = ffmpegSink;
                ffmpegSink.outputBuffer = new byte[0];
            } else {
                created = null;
            }
            // A decoder that rejects the format is treated the same as an unsupported one.
            if (created != null && !created.supportsFormat(chunk.format)) {
                created = null;
            }
            decoder.element = created;
            // The format is kept only alongside a live decoder. After a failure, the next chunk
            // therefore cannot pass the reuse check.
            decoderFormat.element = created != null ? chunk.format : null;
            resampler.reset();

            if (decoder.element == null) {
                pcmAccumulator.sidecarBatchSamples = 0;
                bypass.fallBackToTee(
                        chunk.epoch,
                        sessionId,
                        mode,
                        Intrinsics.stringPlus("Failed to initialize software decoder for ", chunk.format.sampleMimeType)
                );
                return false;
            }
        }

        // `outcome` is handed to the callback, so the result is whatever `ok` holds after
        // queueBuffer returns.
        Ref.BooleanRef outcome = new Ref.BooleanRef();
        outcome.element = true;
        try {
            FrameSink dec = (FrameSink) decoder.element;
            byte[] data = chunk.data;
            long timeUs = chunk.timeUs;
            int flags = chunk.flags;
            dec.queueBuffer(data, timeUs, flags, new DecodeCallback(outcome, bypass, chunk, mode, resampler, pcmAccumulator, sessionId));
        } catch (Throwable t) {
            pcmAccumulator.sidecarBatchSamples = 0;
            String fallbackMsg = t.getMessage();
            if (fallbackMsg == null) {
                fallbackMsg = t.getClass().getSimpleName();
            }
            bypass.fallBackToTee(chunk.epoch, sessionId, mode, "Software audio decode error: " + fallbackMsg);
            return false;
        }
        return outcome.element;
    }

    /**
     * Dispatch failures are reported and swallowed, so the error paths that send events cannot
     * throw from here.
     */
    public final void sendEvent(Map map) {
        try {
            this.eventSink.invoke(map);
        } catch (Throwable t) {
            ResultKt.createFailure(t);
        }
    }

    /**
     * Stale epochs are dropped silently. On a full queue, the oldest entry is evicted and the
     * offer is tried once more. A second failure is ignored.
     */
    public final void enqueueChunk(long epoch, long sessionId) {
        if (!this.running || epoch != this.epoch.get()) {
            return;
        }
        if (!this.queue.offer(new SeekWindow(epoch, sessionId))) {
            this.queue.poll();
            this.queue.offer(new SeekWindow(epoch, sessionId));
        }
    }

    /**
     * Clearing the queue discards windows queued before the seek. notifyAll wakes pushPcm backoffs
     * so they can recheck their epoch. The marker gets up to nine offers, with one entry evicted
     * before each retry.
     */
    public final void enqueueSeek(long epoch, long sessionId, long anchorPosition) {
        this.seekEpoch.set(epoch);
        this.queue.clear();
        synchronized (this.waitLock) {
            this.waitLock.notifyAll();
        }
        FlushEvent marker = new FlushEvent(epoch, sessionId, anchorPosition);
        int attempts = 0;
        while (!this.queue.offer(marker) && attempts < 8) {
            this.queue.poll();
            attempts++;
        }
    }

    /**
     * Does nothing if the session stopped or the epoch or mode moved on. Switches to TEE only when
     * fallback is enabled and the mode is TAP or DISK. In every other case it emits an error event
     * and leaves the state unchanged.
     */
    public final void fallBackToTee(long epoch, long sessionId, CacheMode expectedMode, String errorMessage) {
        CacheSideLoader releaseSink = null;
        long anchorValue = 0L;
        boolean fellBack = false;
        synchronized (this.stateLock) {
            if (this.running && epoch == this.epoch.get() && this.mode == expectedMode) {
                if (this.fallbackEnabled && (this.mode == CacheMode.TAP || this.mode == CacheMode.DISK)) {
                    // The new epoch invalidates in-flight pushes and decodes of the failed mode.
                    long nextEpoch = this.epoch.incrementAndGet();
                    this.pendingFlush = false;
                    // Clearing the flag makes a second failure produce an error event instead of
                    // another fallback.
                    this.fallbackEnabled = false;
                    releaseSink = this.sink;
                    this.sink = null;
                    if (releaseSink != null) {
                        releaseSink.cancel();
                    }
                    this.bufferStage.reset();
                    this.mode = CacheMode.TEE;
                    // Resume the tee path from the last observed playback position (ms).
                    long livePosition = this.positionMs.get();
                    if (livePosition < 0L) {
                        livePosition = 0L;
                    }
                    // The tee anchor is kept in milliseconds, and the pipeline receives
                    // microseconds. For example, 1500 ms becomes 1,500,000 µs.
                    this.teeAnchor = livePosition;
                    this.enqueueSeek(nextEpoch, sessionId, livePosition);
                    this.pipeline.startStream(nextEpoch, sessionId, livePosition * 1000L);
                    anchorValue = livePosition;
                    fellBack = true;
                }
            } else {
                return;
            }
        }
        if (releaseSink != null) {
            releaseSink.stop();
        }
        if (fellBack) {
            try {
                Log.w("TelrivoAudioBypass", "[AI-STT] " + expectedMode.value + " decoder failed, fell back to tee (anchor=" + anchorValue + "ms): " + errorMessage);
            } catch (Throwable t) {
                ResultKt.createFailure(t);
            }
        } else {
            Pair[] errData = new Pair[]{
                    new Pair("type", "audioBypass"),
                    new Pair("event", "error"),
                    new Pair("message", errorMessage)};
            this.sendEvent(MapsKt.mapOf(errData));

        }
    }

    /**
     * Unlike pause, this also empties the buffer stage's sources, caches and byte total, and sets
     * `stopping`.
     */
    public final void stop() {
        CacheSideLoader releaseSink = null;
        Thread releaseWorker = null;
        Pair released;
        synchronized (this.stateLock) {
            this.stopping = true;
            released = this.resetState();
        }
        releaseSink = (CacheSideLoader) released.getFirst();
        releaseWorker = (Thread) released.getSecond();
        if (releaseSink != null) {
            releaseSink.stop();
        }
        joinThread(releaseWorker);
        synchronized (this.stateLock) {
            // Clears again after the join, which removes the wake-up event resetState queued and
            // anything offered while the worker was exiting.
            this.queue.clear();
        }
        this.bufferStage.reset();
        synchronized (this.bufferStage.sourcesLock) {
            this.bufferStage.sourcesByUri.clear();
        }
        synchronized (this.bufferStage.cacheLock) {
            this.bufferStage.cachesByKey.clear();
            this.bufferStage.totalBytes = 0L;
        }
    }

    public final void pause() {
        CacheSideLoader releaseSink = null;
        Thread releaseWorker = null;
        Pair released;
        synchronized (this.stateLock) {
            released = this.resetState();
        }
        releaseSink = (CacheSideLoader) released.getFirst();
        releaseWorker = (Thread) released.getSecond();
        if (releaseSink != null) {
            releaseSink.stop();
        }
        joinThread(releaseWorker);
        synchronized (this.stateLock) {
            // The join can take up to a second. If another thread restarted the session during
            // that time, its queued entries are kept.
            if (!this.running) {
                this.queue.clear();
            }
        }
    }

    /**
     * Both callers hold stateLock. Returns the cancelled sink and the detached worker so the
     * caller can stop and join them after releasing the lock.
     */
    public final Pair resetState() {
        boolean wasRunning = this.running;
        this.running = false;
        this.mode = null;
        this.ready = false;
        this.anchorPosition = 0L;
        this.pendingFlush = false;
        this.fallbackEnabled = false;
        this.sourceId = null;
        this.sinkId = null;
        this.sourceKey = null;
        this.epoch.incrementAndGet();
        CacheSideLoader releasedSink = this.sink;
        this.sink = null;
        if (releasedSink != null) {
            releasedSink.cancel();
        }
        this.bufferStage.reset();
        this.pipeline.stopStream();
        this.queue.clear();
        synchronized (this.waitLock) {
            this.waitLock.notifyAll();
        }
        Thread releasedWorker = this.worker;
        this.worker = null;
        if (releasedWorker != null) {
            // The empty event wakes a worker blocked on the queue, and the interrupt wakes one
            // blocked elsewhere.
            this.queue.offer(EmptyChunkEvent.INSTANCE);
            releasedWorker.interrupt();
        }
        // Logging only on a running-to-stopped transition keeps repeated stop or pause calls
        // quiet.
        if (wasRunning) {
            try {
                Log.i("TelrivoAudioBypass", "[AI-STT] audioBypass stopped");
            } catch (Throwable t) {
                ResultKt.createFailure(t);
            }
        }
        return new Pair(releasedSink, releasedWorker);
    }
}

/*
 * Batches consecutive float PCM frames so they reach the bypass pipeline in larger pushes. append
 * either extends the open batch or flushes it and starts a new one, stamping the new batch with
 * the frame's range, mode and start time. flush copies out the filled part, resets the count and
 * pushes it. sidecarBatchPcm must be a non-null array before the first append.
 */
package io.telrivo.player;

import java.util.Arrays;

/**
 * ~300 ms batching buffer for the sidecar PCM path (16 kHz). Sequential float
 * arrays are coalesced into one push; a time discontinuity or a change of the
 * range or mode flushes the pending batch first.
 */
public final class PcmAccumulator {

    // ~300 ms accumulation target for sidecar PCM at 16 kHz
    private static final int SIDECAR_BATCH_FRAMES = 16000 * 300 / 1000; // 4800 frames

    public float[] sidecarBatchPcm;
    public int sidecarBatchSamples;
    public long sidecarBatchEpoch;
    public long sidecarBatchSessionId;
    public CacheMode sidecarBatchMode;
    public long sidecarBatchStartMs;

    // Appends a decoded float frame to the batch; flushes when the
    // ~300 ms window fills. Returns false when a push was rejected.
    public final boolean append(
            long epoch, long sessionId, CacheMode mode,
            float[] frame, long frameStartMs, kotlin.jvm.functions.Function5<Long, Long, CacheMode, float[], Long, Boolean> holder
    ) {
        if (frame.length == 0) return true;
        // A frame continues the batch only if the batch is non-empty, has the same range and mode,
        // and the frame starts within 50 of sidecarBatchStartMs plus samples*1000/16000. For
        // example, 1600 buffered samples give an expected start 100 past that value.
        boolean expectedContinuation = sidecarBatchSamples > 0 &&
            sidecarBatchEpoch == epoch &&
            sidecarBatchSessionId == sessionId &&
            sidecarBatchMode == mode &&
            Math.abs(
                frameStartMs -
                    (
                        sidecarBatchStartMs +
                            (sidecarBatchSamples * 1000L) / 16000L
                    )
            ) <= 50L;
        if (!expectedContinuation) {
            // If this flush is rejected, the new frame is not added and false is returned.
            if (!flush(holder)) return false;
        }
        // An empty batch, whether after a flush or on the first call, takes its header from this
        // frame.
        if (sidecarBatchSamples == 0) {
            sidecarBatchEpoch = epoch;
            sidecarBatchSessionId = sessionId;
            sidecarBatchMode = mode;
            sidecarBatchStartMs = frameStartMs;
        }
        // Growth example: a 4096-slot array holding 4000 samples plus a 512-sample frame needs
        // 4512, so the array doubles to 8192.
        if (sidecarBatchSamples + frame.length > sidecarBatchPcm.length) {
            float[] grown = Arrays.copyOf(
                sidecarBatchPcm,
                Math.max(
                    sidecarBatchSamples + frame.length,
                    sidecarBatchPcm.length * 2
                )
            );
            sidecarBatchPcm = grown;
        }
        System.arraycopy(
            frame, 0, sidecarBatchPcm,
            sidecarBatchSamples, frame.length
        );
        sidecarBatchSamples += frame.length;
        if (sidecarBatchSamples >= SIDECAR_BATCH_FRAMES) {
            // The frame is already in the batch, so false here means the whole batch, including
            // it, was rejected.
            return flush(holder);
        }
        return true;
    }

    // Copies the running batch into a fresh array and pushes it.
    // Returns the push result.
    public final boolean flush(kotlin.jvm.functions.Function5<Long, Long, CacheMode, float[], Long, Boolean> holder) {
        if (sidecarBatchSamples == 0) return true;
        float[] pcm = Arrays.copyOf(sidecarBatchPcm, sidecarBatchSamples);
        long start = sidecarBatchEpoch;
        long end = sidecarBatchSessionId;
        CacheMode fmt = sidecarBatchMode;
        long next = sidecarBatchStartMs;
        // The count is reset before the push, so the batch is discarded whether the push succeeds
        // or not.
        sidecarBatchSamples = 0;
        return holder.invoke(start, end, fmt, pcm, next);
    }
}

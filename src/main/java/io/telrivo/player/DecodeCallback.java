/*
 * Runs for each PcmChunk passed to invoke. The frame is decoded only while outcome and the pipeline's
 * running flag are set and the pipeline's epoch and mode still equal the values this callback was
 * built with. A non-empty sample array is then appended through the PcmAccumulator, along with a
 * reference to the pipeline's pushIfCurrentGeneration. The append result is written back to
 * outcome, so one false result, or one failed check, stops decoding for every later frame. Only
 * outcome and pipeline.teeAnchor are written.
 */
package io.telrivo.player;

/** Per-frame callback of the decode loop: decodes a frame and pushes its samples
 * to the bypass pipeline while the generation and mode still match. */
public final class DecodeCallback implements kotlin.jvm.functions.Function1 {
    public final kotlin.jvm.internal.Ref.BooleanRef outcome;
    public final AudioBypass pipeline;
    public final EncodedChunk chunk;
    public final CacheMode mode;
    public final AudioResampler resampler;
    public final PcmAccumulator accumulator;
    public final long sessionId;
    public DecodeCallback(
        final kotlin.jvm.internal.Ref.BooleanRef outcome,
        final AudioBypass audioBypass,
        final EncodedChunk chunk,
        final CacheMode mode,
        final AudioResampler resampler,
        final PcmAccumulator accumulator,
        final long sessionId
    ) {
        this.outcome = outcome;
        this.pipeline = audioBypass;
        this.chunk = chunk;
        this.mode = mode;
        this.resampler = resampler;
        this.accumulator = accumulator;
        this.sessionId = sessionId;
    }

    /**
     * Pushes the decoded samples only while the callback is active, the pipeline runs,
     * and the generation and mode are still the pipeline's current ones.
     */
    @Override
    public final Object invoke(Object frameObj) {
        PcmChunk frame = (PcmChunk) frameObj;

        // Fast-path evaluation: Check lifecycle flags and generation token pointers
        boolean isCurrent = outcome.element
                && pipeline.running
                && chunk.epoch == pipeline.epoch.get()
                && mode == pipeline.mode;

        boolean keepGoing;
        if (isCurrent) {
            // Decode the frame payload
            codec.DecodeResult r = resampler.decodePcm(
                    frame.data,
                    frame.size,
                    frame.sampleRate,
                    frame.channels,
                    frame.encoding,
                    frame.timeUs
            );

            // Only push when decoding produced samples
            if (r.samples.length != 0) {
                // Remember the anchor that came with the samples
                pipeline.teeAnchor = r.ptsMs;

                // Append the samples; the result tells whether to keep going
                keepGoing = accumulator.append(
                        chunk.epoch,
                        sessionId,
                        mode,
                        r.samples,
                        r.ptsMs,

                        // Reference to the pipeline's generation-checked push
                        new WrappedValueHolder(
                                5,
                                pipeline,
                                AudioBypass.class,
                                "pushIfCurrentGeneration",
                                "pushIfCurrentGeneration(JJLio/telrivo/player/TelrivoAudioBypassPipeline$Mode;[FJ)Z",
                                0,
                                0,
                                2
                        )
                );
                // A false result stops decoding from the next frame on. An empty decode never
                // reaches this line, so it leaves the flag as it was and the next frame is still
                // tried.
                outcome.element = keepGoing;
            }

        } else {
            // Stop once the generation or mode has changed
            outcome.element = false;
        }

        // The same object is returned on every path, so callers get no per-frame information from
        // it.
        return kotlin.Unit.INSTANCE;
    }
}

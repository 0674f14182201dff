/*
 * Taps PCM audio passing through an audio processor chain, copying each input buffer into an
 * AudioPacket for sampleSink while handing the same bytes on as output. Packet timestamps are
 * baseTimestampUs plus the frames counted since that base, so timing follows a running sample
 * count. startStream, updatePosition and stopStream publish a generation through pendingPosition,
 * lastPosition and pendingSegment. queueInput and onFlush notice a changed generation by comparing it with
 * lastSeenPosition and then rebase on streamOffsetUs. onFlush also re-anchors the base from timeSource,
 * or from fallbackPositionSupplier while timeSource is null.
 */
package io.telrivo.player;

import java.nio.Buffer;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.common.audio.AudioProcessor.StreamMetadata;
import java.nio.ByteBuffer;

public final class AudioTimestampProcessor extends androidx.media3.common.audio.BaseAudioProcessor {

    public volatile boolean enabled;
    public volatile kotlin.jvm.functions.Function0 timeSource;
    public volatile long streamOffsetUs;
    public volatile CaptureTarget pendingSegment;
    public volatile ChunkListener sampleSink;
    public volatile DispatchAdapter errorListener;
    /** Supplies the media position while no time source is set. */
    public volatile ValueSupplier fallbackPositionSupplier;
    public volatile boolean formatSupported;
    /**
     * Generation set by startStream or updatePosition; -1 until one of them runs.
     */
    public volatile long pendingPosition;
    public volatile long lastPositionTime;
    /**
     * Generation of an update not yet consumed, or -1. queueInput and onFlush clear it with compareAndSet, so an
     * update that arrives in between is not lost.
     */
    public final java.util.concurrent.atomic.AtomicLong lastPosition;
    public long baseTimestampUs;
    public long sampleCountSinceBase;
    /**
     * Generation the current base was taken for; a mismatch with pendingPosition forces a rebase.
     */
    public long lastSeenPosition;
    /**
     * Counts packets handed to sampleSink.
     */
    public final java.util.concurrent.atomic.AtomicLong writeCount;

    public AudioTimestampProcessor(kotlin.jvm.functions.Function0 client) {
        this.timeSource = client;
        this.pendingPosition = -1;
        this.lastPosition = new java.util.concurrent.atomic.AtomicLong(-1);
        this.lastSeenPosition = -1;
        this.writeCount = new java.util.concurrent.atomic.AtomicLong(0);
    }

    @Override
    public AudioFormat onConfigure(AudioFormat inputAudioFormat) {
        // The format is accepted only when sampleRate and channelCount are positive and DecoderState reports a
        // positive byte size for its encoding. Anything else returns AudioFormat.NOT_SET and clears
        // formatSupported.
        if (inputAudioFormat.sampleRate > 0 && inputAudioFormat.channelCount > 0) {
            if (io.telrivo.player.DecoderState.pcmEncodingBytes(inputAudioFormat.encoding) > 0) {
                formatSupported = true;
                return inputAudioFormat;
            }
        }
        formatSupported = false;
        return AudioFormat.NOT_SET;
    }

    @Override
    public void onFlush(StreamMetadata streamMetadata) {

        long currentPosition = pendingPosition;
        // The first test consumes a pending update. Either that or a generation change restarts
        // the base at streamOffsetUs with zero counted frames, and the position query is skipped.
        if (lastPosition.compareAndSet(currentPosition, -1) || lastSeenPosition != currentPosition) {
            baseTimestampUs = streamOffsetUs;
            lastSeenPosition = currentPosition;
            sampleCountSinceBase = 0;
            return;
        }
        kotlin.jvm.functions.Function0 source;
        kotlin.jvm.functions.Function0 positionSupplier;
        source = timeSource;
        // timeSource takes priority; fallbackPositionSupplier is used only while timeSource is
        // null.
        positionSupplier = source != null ? source : fallbackPositionSupplier;

        Long timestamp = null;
        if (positionSupplier != null) {
            Object result;
            try {
                result = (Long) positionSupplier.invoke();
            } catch (Throwable e) {
                // A failure from the supplier goes to ResultKt.createFailure, and a Result.Failure then counts as no
                // timestamp.
                result = kotlin.ResultKt.createFailure(e);
            }
            if (result instanceof kotlin.Result.Failure) result = null;
            timestamp = (Long) result;
        }

        // A non-negative position replaces the base outright. Otherwise the counted frames are
        // folded into the base, so later timestamps continue where the count stopped; for example,
        // 24000 frames with a sampleRate of 48000 add 500000 µs.
        if (timestamp != null && timestamp >= 0) {
            baseTimestampUs = timestamp;
            sampleCountSinceBase = 0;
        } else if (inputAudioFormat.sampleRate > 0 && sampleCountSinceBase > 0) {
            baseTimestampUs += sampleCountSinceBase * 1000000L / inputAudioFormat.sampleRate;
            sampleCountSinceBase = 0;
        } else {
            sampleCountSinceBase = 0;
        }
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int remaining = inputBuffer.remaining();
        if (remaining == 0) {
            return;
        }

        capture:
        if (enabled) {
            CaptureTarget segment = pendingSegment;
            ChunkListener sampleSink = this.sampleSink;
            AudioFormat inputFormat = inputAudioFormat;

            // Capture needs a target, a sink, and positive sampleRate and bytesPerFrame on the current format;
            // otherwise only the pass-through below runs.
            if (segment != null && sampleSink != null
                    && inputFormat.sampleRate > 0 && inputFormat.bytesPerFrame > 0) {
                try {
                    long pending = pendingPosition;
                    if (lastPosition.get() == pending) {
                        // Skip capture for a short while after a position update.
                        if (System.nanoTime() - lastPositionTime < 400_000_000L) {
                            break capture;
                        }
                        // Once 400 ms have passed since updatePosition, the update is consumed
                        // here so later buffers capture normally.
                        lastPosition.compareAndSet(pending, -1);
                    }
                    if (lastSeenPosition != pending) {
                        baseTimestampUs = streamOffsetUs;
                        sampleCountSinceBase = 0;
                        lastSeenPosition = pending;
                    }

                    // The saved position is restored after get copies the bytes, so the
                    // pass-through below still copies every remaining byte.
                    int position = inputBuffer.position();
                    byte[] copy = new byte[remaining];
                    inputBuffer.get(copy);
                    ((Buffer) inputBuffer).position(position);
                    // Timestamp of this buffer's first frame. For example, base 1000000 µs plus
                    // 9600 counted frames with a sampleRate of 48000 gives 1200000 µs; the count then grows
                    // by remaining / bytesPerFrame, such as 3840 / 4 = 960.
                    long timestampUs = baseTimestampUs + sampleCountSinceBase * 1_000_000L / inputFormat.sampleRate;
                    sampleCountSinceBase += remaining / inputFormat.bytesPerFrame;
                    writeCount.incrementAndGet();
                    sampleSink.onPacket(new AudioPacket(segment.generation, segment.sessionId, inputFormat.sampleRate, inputFormat.channelCount, inputFormat.encoding, timestampUs, copy));
                } catch (Throwable e) {
                    // Capture errors must not disturb the audio output.
                }
            }
        }

        // Runs whether or not capture happened, so the output always carries the input bytes; flip
        // readies outputBuffer for reading.
        ByteBuffer outputBuffer = replaceOutputBuffer(remaining);
        outputBuffer.put(inputBuffer);
        ((Buffer) outputBuffer).flip();
    }

    @Override
    public void onQueueEndOfStream() {
        boolean enabled = this.enabled;
        CaptureTarget segment = pendingSegment;
        // Acts only while a stream is started; the listener gets the current target's generation
        // and sessionId.
        if (!enabled || segment == null) return;

        try {
            DispatchAdapter errorListener = this.errorListener;
            if (errorListener != null) {
                errorListener.invoke(segment.generation, segment.sessionId);
            }
        } catch (Throwable e) {
            kotlin.ResultKt.createFailure(e);
        }
    }

    @Override
    public void onReset() {
        // Returns the timing state to its initial values, so the next queueInput or onFlush rebases unless
        // pendingPosition is also -1.
        formatSupported = false;
        sampleCountSinceBase = 0;
        baseTimestampUs = 0;
        lastSeenPosition = -1;
        lastPosition.set(-1);
    }

    public void startStream(long segmentGeneration, long sessionId, long sourceBaseUs) {
        // A negative offset is clamped to 0.
        streamOffsetUs = sourceBaseUs < 0 ? 0 : sourceBaseUs;
        pendingPosition = segmentGeneration;
        lastPosition.set(-1);
        lastPositionTime = 0;
        pendingSegment = new CaptureTarget(segmentGeneration, sessionId);
        // Written last. queueInput reads enabled before pendingSegment, and the volatile write makes the
        // fields set above visible to any thread that sees enabled as true.
        enabled = true;
    }

    public void stopStream() {
        // Capture stops before the target is dropped, and queueInput also checks the target for null.
        enabled = false;
        pendingSegment = null;
        lastPosition.set(-1);
    }

    public void updatePosition(long segmentGeneration, long sourceBaseUs) {
        CaptureTarget segment = pendingSegment;
        // Does nothing before startStream or after stopStream.
        if (segment == null) return;
        streamOffsetUs = sourceBaseUs < 0 ? 0 : sourceBaseUs;
        // Marks the update time that queueInput uses to hold capture back for 400 ms; the new target keeps
        // the current sessionId.
        lastPositionTime = System.nanoTime();
        lastPosition.set(segmentGeneration);
        pendingPosition = segmentGeneration;
        pendingSegment = new CaptureTarget(segmentGeneration, segment.sessionId);
    }

}

/*
 * Wraps an FFmpeg decoder session as a push decoder. supportsFormat also does setup: it releases
 * any previous session and opens a new one for the format. queueBuffer feeds one compressed packet
 * and drains decoded output before and after. drainOutput copies each output into a reusable byte
 * array and hands it to the callback as a PcmChunk. outputBuffer must be non-null before any
 * output is drained.
 */
package io.telrivo.player;

import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;
import androidx.media3.decoder.ffmpeg.CuveeFfmpegDecoderBridge;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import kotlin.jvm.internal.Intrinsics;

/**
 * Decodes compressed audio through the bundled FFmpeg decoder and hands the
 * decoded PCM chunks to a PcmChunk callback.
 */
public final class FfmpegAudioDecoder implements FrameSink {
    public CuveeFfmpegDecoderBridge.Session session;
    public Format format;
    public byte[] outputBuffer;

    @Override
    public final boolean supportsFormat(Format rawFmt) {
        Intrinsics.checkNotNullParameter(rawFmt, "format");
        // Called first so a failed open leaves no session from an earlier format.
        release();
        String mime = rawFmt.sampleMimeType;
        if (mime == null || !CuveeFfmpegDecoderBridge.supportsFormat(mime)) return false;
        try {
            session = CuveeFfmpegDecoderBridge.open(rawFmt, 4, 4, 16 * 1024, true);
            format = rawFmt;
            return true;
        } catch (Throwable e) {
            try {
                // If logging itself throws, that throwable goes to ResultKt.createFailure and the open still
                // returns false.
                Log.w("TelrivoFfmpegDec", "[AI-STT] FFmpeg decoder open failed for " + mime, e);
            } catch (Throwable logError) {
                kotlin.ResultKt.createFailure(logError);
            }
            session = null;
            format = null;
            return false;
        }
    }

    @Override
    public final void queueBuffer(byte[] data, long ptsUs, int flags, kotlin.jvm.functions.Function1 onPcm) {
        Intrinsics.checkNotNullParameter(data, "data");
        final CuveeFfmpegDecoderBridge.Session session = this.session;
        // Without a session, or for an empty packet, the call does nothing.
        if (session == null || data.length == 0) return;
        drainOutput(session, onPcm);
        DecoderInputBuffer input = session.dequeueInputBuffer();
        // Retries up to 25 times with 1 ms sleeps, about 25 ms, draining on each pass. If no input
        // buffer appears, the packet is dropped.
        for (int attempt = 0; input == null && attempt < 25; attempt++) {
            if (Thread.currentThread().isInterrupted()) return;
            drainOutput(session, onPcm);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees the interruption, then
                // abandons the packet.
                Thread.currentThread().interrupt();
                return;
            }
            input = session.dequeueInputBuffer();
        }
        if (input == null) return;
        input.clear();
        input.ensureSpaceForWrite(data.length);
        ByteBuffer target = input.data;
        if (target == null) return;
        target.put(data);
        ((Buffer) target).flip();
        input.timeUs = ptsUs;
        // Only the key-frame flag is passed on.
        input.setFlags(flags & 1);
        session.queueInputBuffer(input);
        boolean drained = drainOutput(session, onPcm);
        // After queuing, up to 4 more 1 ms waits give the decoder time to produce output; the loop
        // stops as soon as a drain yields a buffer.
        for (int attempt = 0; !drained && attempt < 4; attempt++) {
            if (Thread.currentThread().isInterrupted()) return;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            drained = drainOutput(session, onPcm);
        }
    }

    // Emits every available output buffer; returns true if at least one was dequeued.
    public final boolean drainOutput(
            CuveeFfmpegDecoderBridge.Session session,
            kotlin.jvm.functions.Function1 onPcm
    ) {
        boolean emitted = false;
        while (true) {
            SimpleDecoderOutputBuffer output = session.dequeueOutputBuffer();
            if (output == null) return emitted;
            try {
                // Skipped and empty buffers emit nothing but are still released and counted as
                // emitted.
                if (!output.shouldBeSkipped) {
                    ByteBuffer data = output.data;
                    int size = data == null ? 0 : data.remaining();
                    if (data != null && size > 0) {
                        if (outputBuffer.length < size) {
                            // Growth example: a 4096-byte array receiving 5000 bytes is replaced
                            // by 8192 bytes, and an empty array receiving 100 bytes also gets
                            // 8192.
                            outputBuffer = new byte[Math.max(size, Math.max(outputBuffer.length * 2, 8192))];
                        }
                        data.get(outputBuffer, 0, size);
                        Format format = this.format;
                        int sampleRate = session.getSampleRate();
                        // Prefers the session's reported rate and falls back to the format's; for
                        // example, session 0 with format 48000 gives 48000.
                        int rate = sampleRate > 0
                            ? sampleRate
                            : (format != null ? format.sampleRate : 0);
                        int channelCount = session.getChannelCount();
                        int channels = channelCount > 0
                            ? channelCount
                            : (format != null ? format.channelCount : 0);
                        int encoding = session.getEncoding();
                        // Output with an unknown rate or channel count is not delivered.
                        if (rate > 0 && channels > 0) {
                            onPcm.invoke(new PcmChunk(
                                outputBuffer, size, rate, channels, encoding, output.timeUs));
                        }
                    }
                }
            } finally {
                // Released in finally so the buffer returns to the session even if the callback
                // throws.
                output.release();
            }
            emitted = true;
        }
    }

    @Override
    public final void flush() {
        try {
            CuveeFfmpegDecoderBridge.Session session = this.session;
            if (session != null) {
                session.flush();
            }
        } catch (Throwable e) {
            // Flush errors go to ResultKt.createFailure and are not rethrown.
            kotlin.ResultKt.createFailure(e);
        }
    }

    @Override
    public final void release() {
        CuveeFfmpegDecoderBridge.Session session = this.session;
        // Fields are cleared before release, so a throwing release never leaves the old session
        // reachable from this object.
        this.session = null;
        format = null;
        if (session != null) {
            try {
                session.release();
            } catch (Throwable e) {
                kotlin.ResultKt.createFailure(e);
            }
        }
    }
}

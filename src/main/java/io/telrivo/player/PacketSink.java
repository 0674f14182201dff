/*
 * Receives demuxed packets for one loader generation and passes them on. Each packet is checked
 * against the loader's active flag and generation, and skipped when it falls below the stream
 * limit. Otherwise it is wrapped as an EncodedChunk and offered to the loader's packetConsumer;
 * accepted packets advance the loader's lastReadUs.
 */
package io.telrivo.player;

import androidx.media3.common.Format;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Push sink for demuxed packets: forwards each packet of the current generation
 * to the loader's consumer and throws to abort a stale generation.
 */
public final class PacketSink {
    public final CacheSideLoader loader;
    public final long generation;
    public final Ref.LongRef stream;

    public PacketSink(CacheSideLoader cacheSideLoader, long packetGeneration, Ref.LongRef streamState) {
        loader = cacheSideLoader;
        generation = packetGeneration;
        stream = streamState;
    }

    public final void onSample(Object sampleFormat, Long sampleTimeUs, Integer sampleFlags, Object sampleData) {
        try {
            Format format = (Format) sampleFormat;
            long timeUs = sampleTimeUs;
            int flags = sampleFlags;
            byte[] data = (byte[]) sampleData;
            Intrinsics.checkNotNullParameter(format, "format");
            Intrinsics.checkNotNullParameter(data, "data");
            long generation = this.generation;
            // Throwing aborts the push when the loader is inactive or this generation is no longer
            // current.
            if (!loader.active || loader.generation.get() != generation) throw new LoadAbortedException("stale generation");
            long limit = stream.element;
            // With a positive limit, packets timed in [0, limit) are dropped silently. For
            // example, limit 5000 drops timeUs 4999 but keeps 5000.
            if (limit > 0 && timeUs >= 0 && timeUs < limit) return;
            // A negative timestamp keeps the last read position. The time is the extractor's
            // sample time in microseconds, the unit lastReadUs keeps, so it is stored as it is.
            long frame = timeUs >= 0 ? timeUs : loader.lastReadUs.get();
            EncodedChunk packet = new EncodedChunk(generation, format, timeUs, flags, data);
            if (!((Boolean) loader.packetConsumer.invoke(packet)).booleanValue()) throw new LoadAbortedException("consumer rejected packet");
            boolean buffering = loader.buffering;
            // The first accepted packet while buffering was false sets lastReadUs outright; later
            // ones only move it forward, so out-of-order packets never pull it back.
            loader.buffering = true;
            if (!buffering) {
                loader.lastReadUs.set(frame);
                return;
            }
            AtomicLong lastReadUs = loader.lastReadUs;
            lastReadUs.set(Math.max(lastReadUs.get(), frame));
        } catch (Throwable error) {
            // Checked and unchecked throwables both leave through sneakyThrow, unwrapped.
            throw sneakyThrow(error);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

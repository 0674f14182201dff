/*
 * Copies the bytes of each sample into a growable buffer capped at 4 MiB while still passing every
 * byte on to the wrapped output unchanged. f records the track's format and registers a SourceInfo
 * for this stream key and track index in the owner's source map. e, b, d and g all append to the
 * buffer; g reads from the input directly into it and forwards only what it read. At each sample's
 * metadata, a cuts the sample's bytes out of the buffer, caches them in the owner's per-track
 * state, and queues or delivers them when the owner's active seek matches this track. It then
 * keeps only the bytes written after that sample. buffer, bufferedBytes and overflowed carry state
 * between these calls without locking; the owner's maps are guarded by its own locks.
 */
package io.telrivo.player;

import android.util.Log;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Track output wrapper that buffers the bytes of the pending sample as they are
 * written. On sample metadata it stores the sample in the owner's cache and, when
 * the active seek matches this track, queues it or hands it to the chunk listener.
 */
public final class PendingSample extends o1.v_2 {
        public final AudioChunkCache owner;
        public final String streamKey;
        public final int trackIndex;
        public m0.w_2 currentFormat;
        public byte[] buffer = AudioChunkCache.EMPTY_BYTES;
        /**
         * Count of valid bytes at the front of buffer: the current sample's bytes plus any bytes
         * already written past it.
         */
        public int bufferedBytes;
        /**
         * Set once new bytes would pass the cap; while set, bytes are only forwarded and the
         * sample is not cached. Cleared at the end of a.
         */
        public boolean overflowed;
        public String mimeType;
        /**
         * Reused by g to pass the bytes it just read into buffer on to super.e.
         */
        public final p0.a0_2 scratch = new p0.a0_2();

        public PendingSample(AudioChunkCache owner, o1.j0_2 delegate, String streamKey, int trackIndex) {
            super(delegate);
            this.owner = owner;
            this.streamKey = streamKey;
            this.trackIndex = trackIndex;
        }

        @Override
        public void f(m0.w_2 format) {
            u5.i_2.e(format, "format");
            super.f(format);

            // a needs this format to cache samples and skips caching until one has arrived; the
            // format's first field also serves as the mime type used to match a seek's trackId.
            currentFormat = format;
            this.mimeType = format.a;
            AudioChunkCache owner = this.owner;
            SourceInfo info = new SourceInfo(streamKey, this.mimeType, this.trackIndex, format);
            synchronized (owner.sourceLock) {
                HashMap sources = owner.sourcesByKey;
                Object entry = sources.get(streamKey);
                if (entry == null) {
                    entry = new ArrayList<>();
                    sources.put(streamKey, entry);
                }
                List list = (List) entry;
                // Replace the entry with the same track index, or append a new one.
                Iterator iterator = list.iterator();
                // index ends at the first entry with the same track index, or -1 if none matches;
                // for track indexes [0, 2], track 2 gives 1 and is replaced, while track 3 gives
                // -1 and is appended.
                int index = 0;
                while (true) {
                    if (!iterator.hasNext()) {
                        index = -1;
                        break;
                    }
                    if (((SourceInfo) iterator.next()).trackIndex == info.trackIndex) {
                        break;
                    }
                    index++;
                }
                if (index >= 0) {
                    list.set(index, info);
                } else {
                    list.add(info);
                }
            }
        }

        @Override
        public void e(p0.a0_2 data, int length, int offset) {
            u5.i_2.e(data, "data");
            // Only writes at offset 0 are captured, and empty writes are ignored.
            if (offset == 0 && length > 0) {
                // Past the 4 MiB cap the sample is marked overflowed and not cached.
                if (overflowed || length > 4194304 - bufferedBytes) {
                    overflowed = true;
                } else {
                    ensureCapacity(bufferedBytes + length);
                    System.arraycopy(data.a_3, data.b, buffer, bufferedBytes, length);
                    bufferedBytes += length;
                }
            }
            // The bytes always flow downstream.
            super.e(data, length, offset);
        }

        @Override
        public void b(int length, p0.a0_2 data) {
            u5.i_2.e(data, "data");
            // Goes through e with offset 0 so these bytes are captured as well.
            e(data, length, 0);
        }

        @Override
        public int g(m0.m_2 input, int length, boolean allowEndOfInput) {
            try {
                u5.i_2.e(input, "input");
                o1.j0_2 delegate = this.a_3;
                // Non-positive lengths and over-cap reads bypass the buffer and go straight to the
                // delegate.
                if (length <= 0) {
                    return delegate.g(input, length, allowEndOfInput);
                }
                if (overflowed || length > 4194304 - bufferedBytes) {
                    overflowed = true;
                    return delegate.g(input, length, allowEndOfInput);
                }
                ensureCapacity(bufferedBytes + length);
                int read = input.read(buffer, bufferedBytes, length);
                if (read == -1) {
                    // At end of input, returns -1 only when the caller allows it; otherwise throws
                    // EOFException.
                    if (allowEndOfInput) return -1;
                    throw new EOFException();
                }
                scratch.N(buffer, bufferedBytes + read);
                scratch.P(bufferedBytes);
                // Calls super.e rather than this.e, so the bytes already in buffer are not copied
                // a second time.
                super.e(scratch, read, 0);
                bufferedBytes += read;
                return read;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public int d(m0.m_2 input, int length, boolean allowEndOfInput) {
            u5.i_2.e(input, "input");
            // Uses g so both read paths capture bytes.
            return g(input, length, allowEndOfInput);
        }

        @Override
        public void a(long timeUs, int flags, int size, int offset, o1.i0_2 cryptoData) {
            super.a(timeUs, flags, size, offset, cryptoData);
            ChunkData delivery = null;
            try {
                m0.w_2 format = currentFormat;
                // The sample is the size bytes that end offset bytes before the buffer's end; with
                // 1000 bytes held, size 600 and offset 100, it spans 300 to 899, and bytes 900 to
                // 999 belong to the next sample.
                int sampleStart = bufferedBytes - offset - size;
                // Skips caching for overflowed, encrypted, empty or format-less samples, and when
                // the computed range falls outside the buffer.
                if (!overflowed && cryptoData == null && format != null && size > 0 && sampleStart >= 0 && sampleStart + size <= bufferedBytes) {
                    byte[] payload = k5.c_2.a0(buffer, sampleStart, sampleStart + size);
                    AudioChunkCache owner = this.owner;
                    synchronized (owner.cacheLock) {
                        HashMap caches = owner.cachesByKey;
                        // The cache is keyed by track index and stream key; a SourceState is
                        // created on a track's first cached sample.
                        SourceKey key = new SourceKey(trackIndex, streamKey);
                        Object state = caches.get(key);
                        if (state == null) {
                            state = new SourceState();
                            caches.put(key, state);
                        }
                        CachedChunk chunk = AudioChunkCache.addChunk(owner, (SourceState) state, format, timeUs, flags, payload);
                        SeekState seek;
                        // A seek matches only while the source is active, the URI equals
                        // streamKey, and either its trackId equals mimeType or, with no trackId,
                        // its ordinal equals trackIndex.
                        if (!owner.sourceActive || (seek = owner.activeSeek) == null || !u5.i_2.a(seek.sourceUri, streamKey) || (seek.trackId != null ? !seek.trackId.equals(mimeType) : seek.trackOrdinal != trackIndex)) {
                            seek = null;
                        }
                        // Chunks earlier than minLiveSeq are cached but not delivered.
                        if (seek != null && chunk.index >= seek.minLiveSeq) {
                            // Shares the payload that was just cached.
                            delivery = new ChunkData(seek.generation, format, timeUs, flags, payload);
                            // While the seek's generation is current the chunk is queued
                            // instead of handed to the listener.
                            if (owner.drainGeneration == seek.generation) {
                                owner.pendingChunks.addLast(delivery);
                                delivery = null;
                            }
                        }
                    }
                }
            } catch (Throwable skipped) {
                try {
                    Log.w("AcmeAudioTap", "[AI-STT] audio tap sample skipped", skipped);
                } catch (Throwable logFailure) {
                    android.support.v4.media.session.b_2.y(logFailure);
                }
            } finally {
                // Keep the bytes written after this sample at the start of the buffer.
                int retained = overflowed ? 0 : a.a_2.k(offset, 0, bufferedBytes);
                if (retained > 0) {
                    System.arraycopy(buffer, bufferedBytes - retained, buffer, 0, retained);
                }
                bufferedBytes = retained;
                overflowed = false;
            }

            // The listener runs after cacheLock is released; its failures are logged and never
            // reach the caller.
            if (delivery != null) {
                try {
                    ChunkListener listener = owner.chunkListener;
                    if (listener != null) listener.onChunk(delivery);
                } catch (Throwable listenerFailure) {
                    try {
                        Log.w("AcmeAudioTap", "[AI-STT] audio tap listener failed", listenerFailure);
                    } catch (Throwable logFailure) {
                        android.support.v4.media.session.b_2.y(logFailure);
                    }
                }
            }
        }

        public void ensureCapacity(int required) {
            if (required <= buffer.length) return;
            // Grows to the largest of 4096, double the length, or required: an empty buffer
            // needing 100 gets 4096, 4096 needing 5000 gets 8192, and 8192 needing 20000 gets
            // 20000.
            int newLength = Math.max(4096, Math.max(buffer.length * 2, required));
            buffer = Arrays.copyOf(buffer, newLength);
        }

        /**
         * The unchecked cast is erased, so the original throwable is thrown unwrapped; the return
         * type lets callers write throw.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
}

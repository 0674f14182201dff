/*
 * Keeps a per-source cache of timestamped audio chunks, capped at 4,194,304 bytes in total, and
 * serves those chunks when playback moves to a new position. addChunk appends to one source's
 * cache, then trims that cache by time span and trims the largest caches by size.
 * fetchFromPosition finds a source with findSource and passes the cached chunks around the
 * position to a callback. It then registers a seek under a generation number and hands
 * pendingChunks to chunkListener while that generation stays current. reset and setSeekTarget
 * change the seek state under cacheLock, and a running drain loop stops at its next check.
 */
package io.telrivo.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class AudioChunkCache {
   public static final byte[] EMPTY_BYTES = new byte[0];
   public volatile ChunkListener chunkListener;
   /**
    * Sum of sourceBytes over all caches as addChunk maintains it; each subtraction is clamped at
    * zero, and addChunk evicts while the sum is above 4,194,304.
    */
   public long totalBytes;
   public final Object sourcesLock = new Object();
   public final Object cacheLock = new Object();
   public final HashMap<String, List<AudioTrackInfo>> sourcesByUri = new HashMap();
   public final HashMap<SourceKey, SourceState> cachesByKey = new HashMap();
   public volatile boolean sourceActive;
   public volatile SeekState activeSeek;
   /**
    * Generation of the fetch whose queued chunks are being drained, or -1 when none is; a
    * finishing fetch clears pendingChunks only if this field still names its generation.
    */
   public long drainGeneration = -1L;
   /**
    * Chunks waiting for the current fetchFromPosition loop; a new fetch, reset and setSeekTarget
    * each empty it.
    */
   public final kotlin.collections.ArrayDeque pendingChunks = new kotlin.collections.ArrayDeque();

   public AudioChunkCache() {
      this.chunkListener = null;
   }

   /**
    * Takes no lock of its own while it reads and writes cachesByKey, totalBytes and the state. The
    * returned chunk always takes the next index from state.nextIndex, even when the chunk is not
    * cached.
    */
   public static final CachedChunk addChunk(AudioChunkCache buffer, SourceState state, androidx.media3.common.Format format, long timeUs, int flags, byte[] data) {
      kotlin.collections.ArrayDeque chunks = state.chunks;
      CachedChunk lastChunk;
      if (chunks.isEmpty()) {
         lastChunk = null;
      } else {
         lastChunk = (CachedChunk) chunks.last();
      }

      // A jump back of more than two seconds drops everything cached for this source.
      if (lastChunk != null && lastChunk.timeUs >= 0L && timeUs >= 0L && timeUs + 2000000L < lastChunk.timeUs) {
         buffer.totalBytes -= state.sourceBytes;
         chunks.clear();
         state.sourceBytes = 0L;
         if (buffer.totalBytes < 0L) {
            buffer.totalBytes = 0L;
         }
      }

      CachedChunk chunk = new CachedChunk(state.nextIndex++, format, timeUs, flags, data);
      // A chunk over 4,194,304 bytes is returned without being cached, and all byte counts stay as
      // they were.
      if (data.length > 4194304) {
         return chunk;
      }

      chunks.addLast(chunk);
      state.sourceBytes += (long) data.length;
      buffer.totalBytes += (long) data.length;

      // Keep no more than 60 s between the oldest and the newest chunk of this source.
      while (chunks.size() > 1) {
         if (chunks.isEmpty()) {
            throw new NoSuchElementException("ArrayDeque is empty.");
         }
         CachedChunk first = (CachedChunk) chunks.first();
         if (chunks.isEmpty()) {
            throw new NoSuchElementException("ArrayDeque is empty.");
         }
         CachedChunk last = (CachedChunk) chunks.last();
         long firstTimeUs = first.timeUs;
         if (firstTimeUs < 0L) {
            break;
         }
         long lastTimeUs = last.timeUs;
         if (lastTimeUs < 0L || lastTimeUs - firstTimeUs <= 60000000L) {
            break;
         }

         long removed = ((CachedChunk) chunks.removeFirst()).data.length;
         state.sourceBytes -= removed;
         if (state.sourceBytes < 0L) {
            state.sourceBytes = 0L;
         }

         long remaining = buffer.totalBytes - removed;
         buffer.totalBytes = remaining;
         if (remaining < 0L) {
            buffer.totalBytes = 0L;
         }
      }

      // Evict from the largest cache until the total size fits again.
      while (buffer.totalBytes > 4194304L) {
         Iterable<SourceState> states = buffer.cachesByKey.values();
         Iterator<SourceState> iterator = states.iterator();
         // Only a strictly larger sourceBytes replaces the pick, so on a tie the first state the
         // iteration yields stays.
         SourceState largest;
         if (!iterator.hasNext()) {
            largest = null;
         } else {
            largest = iterator.next();
            if (iterator.hasNext()) {
               long largestBytes = largest.sourceBytes;

               do {
                  SourceState candidate = iterator.next();
                  long candidateBytes = candidate.sourceBytes;
                  if (largestBytes < candidateBytes) {
                     largest = candidate;
                     largestBytes = candidateBytes;
                  }
               } while (iterator.hasNext());
            }
         }

         if (largest == null) {
            return chunk;
         }

         kotlin.collections.ArrayDeque largestChunks = largest.chunks;
         // Stops when the largest cache is empty or is this source down to one chunk, even if the
         // total is still above the cap; the chunk just added is never evicted here because
         // removal takes the first chunk.
         if (largestChunks.isEmpty() || largest == state && largestChunks.size() <= 1) {
            return chunk;
         }

         long removed = ((CachedChunk) largestChunks.removeFirst()).data.length;
         largest.sourceBytes -= removed;
         if (largest.sourceBytes < 0L) {
            largest.sourceBytes = 0L;
         }

         long remaining = buffer.totalBytes - removed;
         buffer.totalBytes = remaining;
         if (remaining < 0L) {
            buffer.totalBytes = 0L;
         }
      }

      return chunk;
   }

   /**
    * Returns null with no side effects when findSource finds nothing; otherwise returns the source
    * once the drain loop ends. onCached is called at most once, outside the lock.
    */
   public final AudioTrackInfo fetchFromPosition(String sourceUri, String trackId, Integer trackOrdinal, long generation, long positionUs, kotlin.jvm.functions.Function1 onCached) {
      AudioTrackInfo source = this.findSource(sourceUri, trackId, trackOrdinal);
      if (source == null) {
         return null;
      }
      if (positionUs < 0L) {
         positionUs = 0L;
      }
      // Example: positionUs 1,200,000 gives a window from 700,000 to 61,200,000 µs; at 300,000 the
      // start clamps to 0.
      long windowEndUs = positionUs + 60000000L;
      long lookBackUs = positionUs - 500000L;
      long windowStartUs = lookBackUs < 0L ? 0L : lookBackUs;

      Collection cached;
      synchronized (this.cacheLock) {
         SourceState state = this.cachesByKey.get(new SourceKey(source.trackOrdinal, sourceUri));
         if (state != null && !state.chunks.isEmpty()) {
            ArrayList list = new ArrayList(state.chunks.size());
            Iterator iterator = state.chunks.iterator();
            // Last chunk shortly before the position, sent first so playback can start from it.
            CachedChunk previous = null;
            while (iterator.hasNext()) {
               CachedChunk chunk = (CachedChunk) iterator.next();
               long chunkTimeUs = chunk.timeUs;
               // A chunk with a negative time is copied only after some in-window chunk has been
               // added, so it never leads the list.
               if (chunkTimeUs < 0L) {
                  if (!list.isEmpty()) {
                     list.add(new EncodedChunk(generation, chunk.format, chunk.timeUs, chunk.flags, chunk.data));
                  }
               } else if (chunkTimeUs < positionUs) {
                  if (chunkTimeUs >= windowStartUs) {
                     previous = chunk;
                  }
               } else if (chunkTimeUs <= windowEndUs) {
                  // If no chunk at or after positionUs falls in the window, the remembered earlier
                  // chunk is never sent.
                  if (list.isEmpty() && previous != null) {
                     list.add(new EncodedChunk(generation, previous.format, previous.timeUs, previous.flags, previous.data));
                     previous = null;
                  }
                  list.add(new EncodedChunk(generation, chunk.format, chunk.timeUs, chunk.flags, chunk.data));
               }
            }
            cached = list;
         } else {
            cached = java.util.Collections.emptyList();
         }

         // minLiveSeq is the index that the next chunk added to this cache will get, or 1 when
         // there is no cache yet. The snapshot and the seek registration share one locked section.
         long minLiveSeq = state != null ? state.nextIndex : 1L;
         this.pendingChunks.clear();
         this.drainGeneration = generation;
         this.activeSeek = new SeekState(sourceUri, source.trackId, source.trackOrdinal, generation, minLiveSeq);
         this.sourceActive = true;
      }

      if (!cached.isEmpty()) {
         onCached.invoke(cached);
      }

      // Hand chunks queued meanwhile to the listener until none are left or the seek is superseded.
      while (true) {
         ArrayList batch;
         synchronized (this.cacheLock) {
            // The seek counts as current only while sourceActive holds and activeSeek carries this
            // generation.
            boolean current = false;
            if (this.sourceActive) {
               SeekState seek = this.activeSeek;
               current = seek != null && seek.generation == generation;
            }

            if (!current) {
               // Clears only if no newer fetch has set drainGeneration to its own generation.
               if (this.drainGeneration == generation) {
                  this.drainGeneration = -1L;
                  this.pendingChunks.clear();
               }
               return source;
            }

            if (this.pendingChunks.isEmpty()) {
               this.drainGeneration = -1L;
               return source;
            }

            batch = new ArrayList(this.pendingChunks.size());
            while (!this.pendingChunks.isEmpty()) {
               batch.add(this.pendingChunks.removeFirst());
            }
         }

         // Delivery runs outside the lock; when there is no listener the batch is dropped and the
         // loop goes back for more.
         ChunkListener listener = this.chunkListener;
         if (listener != null) {
            int size = batch.size();
            for (int index = 0; index < size; index++) {
               EncodedChunk chunk = (EncodedChunk) batch.get(index);
               // Checked again for each chunk, so a seek that goes stale in the middle of a batch
               // drops the rest of the batch.
               if (this.sourceActive) {
                  SeekState seek = this.activeSeek;
                  if (seek != null && seek.generation == generation) {
                     listener.onChunk(chunk);
                     continue;
                  }
               }

               synchronized (this.cacheLock) {
                  if (this.drainGeneration == generation) {
                     this.drainGeneration = -1L;
                     this.pendingChunks.clear();
                  }
               }
               return source;
            }
         }
      }
   }

   /**
    * A running fetchFromPosition returns at its next check, and because drainGeneration is already -1
    * it clears nothing further.
    */
   public final void reset() {
      Object lock = this.cacheLock;
      synchronized (lock) {
         this.sourceActive = false;
         this.activeSeek = null;
         this.drainGeneration = -1L;
         this.pendingChunks.clear();
      }
   }

   /**
    * Tries the exact trackId, then trackId without the "0:" prefix, then trackOrdinal, and uses
    * firstOrNull on the list only when both arguments are null. An unmatched id with ordinal 2
    * returns the source with ordinal 2; an unmatched id with a null ordinal returns null.
    */
   public final AudioTrackInfo findSource(String sourceUri, String trackId, Integer trackOrdinal) {
      Object lock = this.sourcesLock;
      synchronized (lock) {
         List<AudioTrackInfo> sources = this.sourcesByUri.get(sourceUri);
         if (sources == null) {
            return null;
         }
         if (sources.isEmpty()) {
            return null;
         }

         if (trackId != null) {
            // The id may carry a "0:" prefix; the id without it is tried as well.
            String bareId;
            if (kotlin.text.StringsKt.startsWith(trackId, "0:", false)) {
               bareId = trackId.substring(2);
            } else {
               bareId = trackId;
            }

            for (AudioTrackInfo candidate : sources) {
               if (kotlin.jvm.internal.Intrinsics.areEqual(candidate.trackId, trackId)) {
                  return candidate;
               }
            }

            if (!bareId.equals(trackId)) {
               for (AudioTrackInfo candidate : sources) {
                  if (kotlin.jvm.internal.Intrinsics.areEqual(candidate.trackId, bareId)) {
                     return candidate;
                  }
               }
            }
         }

         if (trackOrdinal != null) {
            for (AudioTrackInfo candidate : sources) {
               if (candidate.trackOrdinal == trackOrdinal.intValue()) {
                  return candidate;
               }
            }
         }

         if (trackId == null && trackOrdinal == null) {
            return (AudioTrackInfo) kotlin.collections.CollectionsKt.firstOrNull(sources);
         }

         return null;
      }
   }

   /**
    * Does nothing when no seek is active. Otherwise it keeps the source fields and minLiveSeq,
    * swaps in the new generation so the previous fetch's loop stops, and leaves sourceActive as it
    * is.
    */
   public final void setSeekTarget(long generation) {
      Object lock = this.cacheLock;
      synchronized (lock) {
         SeekState seek = this.activeSeek;
         if (seek != null) {
            this.drainGeneration = -1L;
            this.pendingChunks.clear();
            this.activeSeek = new SeekState(seek.sourceUri, seek.trackId, seek.trackOrdinal, generation, seek.minLiveSeq);
         }
      }
   }

}

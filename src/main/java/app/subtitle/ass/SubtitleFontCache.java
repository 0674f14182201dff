/*
 * Keeps per-source subtitle caches keyed by source URI and serves them in increments.
 * getTrackSnapshot and getChunksFrom copy a track's chunks or a source's fonts from a given index
 * under lock, and report the current count so the caller can resume from there. invalidate drops
 * sources under the same lock, and trimToBudget shrinks each font list by byte size.
 * loadWithRequest exposes a DataUpdate through a thread-local for the length of one loader call.
 */
package app.subtitle.ass;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SubtitleFontCache {
    public long sequence;
    public final Function1 loader;
    /**
     * Guards sources and lruCache; getTrackSnapshot, getChunksFrom and invalidate hold it for
     * their whole body.
     */
    public final Object lock = new Object();
    public final HashMap sources;
    public final LinkedHashMap lruCache;
    public int budgetBytes;
    /** The DataUpdate being loaded on the current thread. */
    public final ThreadLocal activeRequest;

    public SubtitleFontCache(Function1 loader) {
        this.loader = loader;
        this.sources = new HashMap();
        this.lruCache = new LinkedHashMap();
        // 64 MiB
        this.budgetBytes = 67108864;
        this.activeRequest = new ThreadLocal();
    }

    public final void loadWithRequest(DataUpdate dataUpdate) {
        // Saving the previous value lets nested calls on one thread restore the outer request
        // afterwards.
        DataUpdate previous = (DataUpdate)this.activeRequest.get();
        this.activeRequest.set(dataUpdate);

        try {
            this.loader.invoke(dataUpdate.sourceUri);
        } finally {
            // Restore whichever request was active before this call.
            if (previous == null) {
                // Removing the value, rather than setting null, leaves no entry on the thread once
                // the outermost call ends.
                this.activeRequest.remove();
            } else {
                this.activeRequest.set(previous);
            }
        }
    }

    public final void invalidate(String sourceUri, boolean clearLru) {
        synchronized (this.lock) {
            // An empty URI clears every source; otherwise only sourceUri's entry is removed.
            if (sourceUri.length() == 0) {
                this.sources.clear();
            } else {
                this.sources.remove(sourceUri);
            }

            if (clearLru) {
                this.lruCache.clear();
            }
        }
    }

    public final EmbeddedTrackSnapshot getTrackSnapshot(int trackNumber, int fromIndex, String sourceUri) {
        Intrinsics.checkNotNullParameter(sourceUri, "sourceUri");
        synchronized (this.lock) {
            SourceCache source = (SourceCache)this.sources.get(sourceUri);
            if (source == null) {
                return null;
            } else {
                // trackNumber is boxed to Integer for the lookup, so the tracks map must use
                // Integer keys.
                TrackState track = (TrackState) source.tracks.get(trackNumber);
                if (track == null) {
                    return null;
                } else {
                    int total = track.chunks.size();
                    List chunks;
                    // With 5 chunks, fromIndex 3 copies chunks 3 and 4 and reports 5; fromIndex 5
                    // or more uses an empty list and still reports 5.
                    if (fromIndex < total) {
                        // Copying the sublist keeps the snapshot independent of later additions to
                        // the track's list.
                        chunks = new ArrayList(track.chunks.subList(fromIndex, total));
                    } else {
                        chunks = CollectionsKt.emptyList();
                    }

                    return new EmbeddedTrackSnapshot(track.trackNumber, track.codecId, track.codecPrivate, chunks, total);
                }
            }
        }
    }

    public final Pair getChunksFrom(int index, String sourceUri) {
        Intrinsics.checkNotNullParameter(sourceUri, "sourceUri");
        synchronized (this.lock) {
            SourceCache source = (SourceCache)this.sources.get(sourceUri);
            if (source == null) {
                // With no cached source, the given index is returned unchanged, so the caller
                // keeps its position until the source appears.
                return new Pair(CollectionsKt.emptyList(), index);
            } else {
                int total = source.fonts.size();
                return index >= total
                        ? new Pair(CollectionsKt.emptyList(), total)
                        : new Pair(new ArrayList(source.fonts.subList(index, total)), total);
            }
        }
    }

    /** Drops the newest fonts of each source until its font bytes fit within maxBytes. */
    public final void trimToBudget(int maxBytes) {
        for (Object next : this.sources.values()) {
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            SourceCache state = (SourceCache) next;

            ArrayList fonts = state.fonts;

            // The loop also stops when the list empties, even if totalBytes is still above
            // maxBytes; with totalBytes 100, maxBytes 60 and removed fonts of 30 and 20 bytes, it
            // goes from 100 to 70 to 50 and stops.
            while (!fonts.isEmpty() && state.totalBytes > maxBytes) {
                Object last = fonts.remove(CollectionsKt.getLastIndex(fonts));
                Intrinsics.checkNotNullExpressionValue(last, "removeAt(...)");
                AssFont removed = (AssFont)last;
                byte[] data = removed.data;
                state.totalBytes = state.totalBytes - data.length;
                state.evictedCount++;
                state.evictedBytes += (long)data.length;
            }
        }
    }
}

/*
 * Reads a CachedMediaSource from its cached span files, in order from the position set by seek.
 * read serves bytes from the span covering the position and returns -1 where no span covers it,
 * so an extractor sees the end of what the local cache holds. isReadable answers whether a span
 * covers a position. probing is set by ExtractorSession while it looks for an extractor.
 */
package io.telrivo.player;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class CachedReader implements DataReader {
    public final Object source;
    public boolean probing;
    public long position;

    public CachedReader(CachedMediaSource source) {
        this.source = source;
    }

    public final void seek(long position) {
        this.position = position < 0L ? 0L : position;
    }

    public final boolean isReadable(long position) {
        return spanAt(position) != null;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        long sourceLength = ((CachedMediaSource) source).getLength();
        if (sourceLength != C.LENGTH_UNSET && position >= sourceLength) {
            return C.RESULT_END_OF_INPUT;
        }
        CacheSpan span = spanAt(position);
        if (span == null) {
            return C.RESULT_END_OF_INPUT;
        }
        int count = (int) Math.min(length, span.position + span.length - position);
        int read;
        try (RandomAccessFile file = new RandomAccessFile(span.file, "r")) {
            file.seek(position - span.position);
            read = file.read(buffer, offset, count);
        }
        if (read > 0) {
            position += read;
        }
        return read;
    }

    private CacheSpan spanAt(long position) {
        CachedMediaSource mediaSource = (CachedMediaSource) source;
        for (CacheSpan span : ((SimpleCache) mediaSource.cache).getCachedSpans(mediaSource.key)) {
            if (span.position <= position && position < span.position + span.length) {
                return span;
            }
        }
        return null;
    }
}

/*
 * Sits between the preview player and an upstream DataSource and decides each open from the
 * requested position alone. Header requests are shortened to end at headerEnd and then forwarded.
 * Positions in the cached range fail with PreviewException. Positions at or past both bounds are
 * forwarded unchanged. read forwards to upstream and adds positive byte counts to networkBytes,
 * which both open and read compare with a limit of 16777216 bytes (16 MiB).
 */
package io.telrivo.player;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import s0.DataSource;
import s0.DataSpec;
import s0.TransferListener;

/**
 * Wraps the preview player's upstream data source:
 *
 *   1. opens inside the header region are clipped to that region; opens at or
 *      past `headerEnd` but before `cachedEnd` are refused as not cached.
 *   2. every byte read is counted against a fixed network byte budget; once it
 *      is spent, opens and reads throw, ending playback.
 */
public final class PreviewDataSource implements DataSource {

    public final DataSource upstream;
    public final long headerEnd;
    public final long cachedEnd;
    /**
     * The caller supplies this counter, so any other holder of the same AtomicLong reads and adds
     * to the same total.
     */
    public final AtomicLong networkBytes;
    public final String logTag;

    public PreviewDataSource(DataSource upstream, long headerEnd, long cachedEnd,
                             AtomicLong networkBytes, String logTag) {
        this.upstream = upstream;
        this.headerEnd = headerEnd;
        this.cachedEnd = cachedEnd;
        this.networkBytes = networkBytes;
        this.logTag = logTag;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        long position = dataSpec.position;
        boolean header = position < headerEnd;
        if (!header && position < cachedEnd) {
            throw new PreviewException("media @" + position + " not cached");
        }
        // This is tested after the region check, so an open into the cached range reports not
        // cached even when the budget is also spent.
        if (networkBytes.get() >= 16777216L) {
            throw new PreviewException("network budget spent");
        }
        // Clip the request so it does not run past the header region.
        if (header) {
            // Example: headerEnd 65536 and position 61440 leave 4096 bytes, so an unset length
            // (-1) and a length of 10000 both become 4096, while a length of 1000 stays 1000.
            long headerRemaining = headerEnd - position;
            long allowed = dataSpec.length == -1L
                    ? headerRemaining : Math.min(dataSpec.length, headerRemaining);
            dataSpec = dataSpec.subrange(0L, allowed);
        }
        String region = header ? "header" : "tail";
        String len = dataSpec.length == -1L ? "to end" : (dataSpec.length / 1024) + "KB";
        Log.d(logTag, "[PREVIEW] network @" + (position / 1024) + "KB (" + region + ", " + len + ")");
        return upstream.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // The limit is checked before reading, so the last read can carry the total past 16 MiB by
        // up to length bytes.
        if (networkBytes.get() >= 16777216L) {
            throw new PreviewException("network budget spent");
        }
        int read = upstream.read(buffer, offset, length);
        // Zero or negative results add nothing.
        if (read > 0) networkBytes.addAndGet(read);
        return read;
    }

    @Override public void close() throws IOException { upstream.close(); }
    @Override public Map<String, List<String>> getResponseHeaders() { return upstream.getResponseHeaders(); }
    @Override public Uri getUri() { return upstream.getUri(); }
    @Override public void addTransferListener(TransferListener l) { upstream.addTransferListener(l); }
}

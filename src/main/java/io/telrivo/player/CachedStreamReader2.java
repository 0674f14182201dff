/*
 * Reads a cache-backed stream by position. read() serves bytes from cached span files through the
 * CacheReader held in source, advances position, and reports each count to the consumer. While the
 * wanted byte is not cached yet, it blocks through the retry handler. hasCachedDataAt answers the
 * same coverage question without reading, by walking the same span set. Both methods cast source,
 * retryHandler and consumer to CacheReader, RetryListener and FrameProcessor, matching what the
 * first constructor receives. position and reachedEnd are public and are read by DelayedStopTask.
 */
package io.telrivo.player;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.concurrent.ExecutorService;

public final class CachedStreamReader2 implements m0.m_2 {
    /**
     * Advanced by each successful read and set by seekTo; neither path makes it negative.
     */
    public long position;
    /**
     * Read by DelayedStopTask and passed to awaitData on every wait; read() itself does not set
     * it.
     */
    public boolean reachedEnd;
    /**
     * The CacheReader reading from the cache (an executor when built with the second constructor).
     */
    public final Object source;
    public final j5.a_2 retryHandler;
    /**
     * Receives onBytesRead after each read that returns data. DelayedStopTask may set it to null.
     */
    public t5.l consumer;

    public CachedStreamReader2(
        CacheReader source,
        RetryListener retryHandler,
        FrameProcessor consumer
    ) {
        this.source = source;
        this.retryHandler = retryHandler;
        this.consumer = consumer;
    }

    /**
     * Tells whether cached data covers the byte at the given position. A position at or
     * past the known length counts as covered.
     *
     * @param position The byte offset to check.
     * @return True if a cached span covers this byte, False otherwise.
     */
    public boolean hasCachedDataAt(long position) {
        CacheReader reader = (CacheReader) source;
        // A negative length counts as unknown, so the early return below happens only with a known
        // length.
        long length = reader.getLength();

        // If the length is known and the position has reached it, data is valid.
        if (length >= 0L && position >= length) {
            return true;
        }

        long coveredBytes;
        if (position >= 0L) {
            // Scan up to position + 1, saturating instead of overflowing at Long.MAX_VALUE
            long scanEnd = Long.MAX_VALUE;
            if (Long.MAX_VALUE - position >= 1L) {
                // Example: position 100 gives scanEnd 101, so the walk asks only whether byte 100
                // itself is covered.
                scanEnd = position + 1L;
            }

            Object result;
            // Any exception from the lookup is caught and its result passed on. A result of type
            // j5.c_2 is then treated as no spans, which gives coverage 0 instead of an exception.
            try {
                t0.b_2 cache = (t0.b_2) reader.cache;
                String key = (String) reader.cacheKey;
                result = ((t0.t_2) cache).i(key);
            } catch (Throwable e) {
                result = android.support.v4.media.session.b_2.y(e);
            }
            NavigableSet spans = (NavigableSet) (result instanceof j5.c_2 ? null : result);
            if (spans != null) {
                Iterator spanIterator = spans.iterator();
                // Starts at position and is pushed forward by each span that reaches it, so
                // adjacent spans chain into one covered range.
                long currentCoveredEnd = position;

                // Scan through sorted index entries
                while (spanIterator.hasNext()) {
                    t0.i_2 span = (t0.i_2) spanIterator.next();

                    // Skip spans without a cache file or without data
                    if (!span.r || span.s == null) {
                        continue;
                    }
                    // q is used as the span length and p as its start. r must be true and s
                    // non-null for a span to count.
                    long spanLength = span.q;
                    if (spanLength <= 0L) {
                        continue;
                    }
                    long spanStart = span.p;
                    long spanEnd = spanLength + spanStart;

                    // Skip spans that end before the covered range
                    if (spanEnd <= currentCoveredEnd) {
                        continue;
                    }

                    // Spans are sorted by start, so a gap ends the covered range
                    if (spanStart > currentCoveredEnd) {
                        break;
                    }

                    // Example: position 100 with spans [0,50) and [80,120). The first ends at 50,
                    // which is not past 100, so it is skipped. The second starts at 80, so the end
                    // becomes min(101,120)=101, coveredBytes is 1 and the method returns true.
                    currentCoveredEnd = Math.min(scanEnd, spanEnd);
                    if (currentCoveredEnd >= scanEnd) {
                        break;
                    }
                }

                coveredBytes = currentCoveredEnd - position;
                coveredBytes = (coveredBytes < 0L) ? 0L : coveredBytes;
            } else {
                coveredBytes = 0L;
            }
        } else {
            // Negative positions are reported as not covered.
            coveredBytes = 0L;
        }

        // Return true if any actual data block covers the target anchor
        return coveredBytes > 0L;
    }

    /** Moves the read position, clamping negative values to zero. */
    public void seekTo(final long pos) {
        // No upper bound is applied; once the length is known, a position at or past it makes the
        // next read return -1.
        position = pos < 0 ? 0 : pos;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) {
        // A non-positive length returns 0 before any cache access or retry wait.
        if (readLength <= 0) return 0;

        // Loops until bytes are read or the end is reached. Every -2 outcome waits in awaitData
        // and tries again, so this call blocks for as long as the data stays unavailable.
        while (true) {
            CacheReader cacheReader = (CacheReader) source;
            long readPosition = position;
            int result;

            // -2 = nothing readable yet, -1 = end of data, > 0 = bytes read
            attempt: {
                if (readLength <= 0) {
                    result = 0;
                } else {
                    result = -2;
                    if (readPosition >= 0L) {
                        long length = cacheReader.getLength();
                        // An unknown, negative length lets the read go ahead; a known length
                        // requires readPosition to be below it.
                        if (length < 0L || readPosition < length) {
                            int toRead;
                            // A zero length cannot reach this point, so the else branch covers
                            // only an unknown length. Example: length 1000, position 990 and
                            // readLength 64 give toRead 10.
                            if (length > 0L) {
                                toRead = (int) Math.min(readLength, length - readPosition);
                            } else {
                                toRead = readLength;
                            }
                            if (toRead > 0) {
                                t0.i_2 span = (t0.i_2) cacheReader.listener;
                                FileInputStream fis = (FileInputStream) cacheReader.openStream;

                                // Try the span that is already open first
                                int bytesRead;
                                // listener and openStream on the CacheReader hold the span and
                                // stream kept from the previous successful read. Reusing them
                                // skips the span lookup when reads are sequential.
                                if (span != null && fis != null) {
                                    long spanStart = span.p;
                                    if (readPosition >= spanStart && readPosition < spanStart + span.q) {
                                        bytesRead = cacheReader.readData(span, fis, readPosition, buffer, offset, toRead);
                                        if (bytesRead > 0) {
                                            result = bytesRead;
                                            break attempt;
                                        }
                                        cacheReader.close();
                                    }
                                }
                                // Whenever the held span could not serve the read, the reader is
                                // closed before a new lookup, so no stale stream stays held.
                                cacheReader.close();

                                Object lookup;
                                try {
                                    t0.b_2 cache = (t0.b_2) cacheReader.cache;
                                    String key = (String) cacheReader.cacheKey;
                                    lookup = ((t0.t_2) cache).i(key);
                                } catch (Throwable e) {
                                    lookup = android.support.v4.media.session.b_2.y(e);
                                }
                                if (lookup instanceof j5.c_2) {
                                    lookup = null;
                                }

                                NavigableSet spans = (NavigableSet) lookup;
                                t0.i_2 target = null;
                                if (spans != null) {
                                    Iterator iterator = spans.iterator();

                                    while (iterator.hasNext()) {
                                        t0.i_2 chunk = (t0.i_2) iterator.next();

                                        if (chunk.r && chunk.s != null) {
                                            long chunkLength = chunk.q;
                                            if (chunkLength <= 0L) {
                                                continue;
                                            }
                                            long chunkStart = chunk.p;
                                            if (chunkStart > readPosition) {
                                                // Because the set is sorted by start offset, break early
                                                break;
                                            }

                                            // Picks the first span, in set order, that contains
                                            // readPosition; spans ending at or before it are
                                            // passed over.
                                            if (readPosition < chunkStart + chunkLength) {
                                                target = chunk;
                                                break; // Hit! Stop scanning
                                            }
                                        }
                                    }
                                }

                                if (target != null) {
                                    File file = target.s;
                                    if (file != null) {
                                        FileInputStream fis2;
                                        try {
                                            fis2 = new FileInputStream(file);
                                        } catch (IOException e) {
                                            // If the file cannot be opened, result stays -2, so
                                            // the outer loop waits and retries instead of failing.
                                            break attempt;
                                        }

                                        bytesRead = cacheReader.readData(target, fis2, readPosition, buffer, offset, toRead);
                                        // A read that returns nothing closes the new stream and
                                        // leaves result at -2. Close errors go to the same helper
                                        // as lookup errors and are otherwise ignored.
                                        if (bytesRead <= 0) {
                                            try {
                                                fis2.close();
                                            } catch (Throwable e) {
                                                android.support.v4.media.session.b_2.y(e);
                                            }
                                        } else {
                                            // Keep the span open for the next read
                                            cacheReader.listener = target;
                                            cacheReader.openStream = fis2;
                                            result = bytesRead;
                                        }
                                    }
                                }
                            } else {
                                result = -1;
                            }
                        } else {
                            result = -1;
                        }
                    }
                }
            }

            // position moves by the returned count before the consumer, if DelayedStopTask has not
            // cleared it, is told the same count.
            if (result > 0) {
                position += (long) result;
                t5.l current = this.consumer;
                if (current != null) ((FrameProcessor) current).onBytesRead(result);
                return result;
            }
            // -1 covers both reaching a known length and a computed toRead of 0.
            if (result == -1) {
                return -1;
            }
            // Nothing cached yet at this position: let the retry handler wait, then try again
            ((RetryListener) this.retryHandler).awaitData(this.position, this.reachedEnd);
        }
    }

    /**
     * Stores an executor and a sleeper. position starts at 0, and consumer stays null.
     */
    public CachedStreamReader2(ExecutorService source, Sleeper retryHandler) {
        this.source = source;
        this.retryHandler = retryHandler;
    }
}

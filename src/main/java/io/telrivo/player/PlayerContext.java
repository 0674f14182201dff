/*
 * Resolves file details for content URIs through a ContentResolver and owns a cached thread pool
 * and an a3.v_2 built with 25. queryMetadata parses the string, rejects anything whose scheme is
 * not content, reads the MIME type via getType and the display name, size and last-modified value
 * via queryFileInfo, and puts only present, valid values into an insertion-ordered map.
 * queryFileInfo reads the first row of a provider query and asks again without last_modified when
 * j5.d_2.a gives a non-null result for the first attempt. release empties the cache key by key and
 * then shuts down the pool.
 */
package io.telrivo.player;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.text.StringsKt;

public final class PlayerContext {
    public final ContentResolver contentResolver;
    public final DispatchingFunction listener;
    public final ExecutorService executor;
    public final a3.v_2 cache;

    public PlayerContext(ContentResolver contentResolver, DispatchingFunction listener) {
        this.contentResolver = contentResolver;
        this.listener = listener;
        this.cache = new a3.v_2(25);

        NamedThreadFactory threadFactory = new NamedThreadFactory(0);
        // Threads are created on demand through NamedThreadFactory and reused while idle; in this
        // class the pool is shut down only in release.
        ExecutorService executorService = Executors.newCachedThreadPool(threadFactory);
        this.executor = executorService;
    }

    public final void release() {
        a3.v_2 cache = this.cache;
        // Keys of the cache's q map, which is cast to ConcurrentHashMap; k5.d_2.g0 turns the set
        // into a list, and each key is passed to C as an int.
        Set set = ((ConcurrentHashMap) cache.q).keySet();
        for (Number number : (List<Number>) k5.d_2.g0(set)) {
            cache.C(number.intValue());
        }

        // shutdown refuses new tasks but lets tasks already submitted run; it does not wait for
        // them to finish.
        this.executor.shutdown();
    }

    public final QueriedColumns queryFileInfo(Uri uri) throws IOException {
        ContentResolver resolver = this.contentResolver;

        Object result;
        try {
            // Asks only for the three columns read below; a throw is passed to b_2.y instead of
            // escaping.
            result = resolver.query(
                uri,
                new String[]{"_display_name", "_size", "last_modified"},
                null,
                null,
                null
            );
        } catch (Throwable caught) {
            result = android.support.v4.media.session.b_2.y(caught);
        }

        // older providers may reject the last_modified column
        if (j5.d_2.a(result) != null) {
            Object fallbackResult;
            try {
                fallbackResult = resolver.query(uri, new String[]{"_display_name", "_size"}, null, null, null);
            } catch (Throwable caught) {
                fallbackResult = android.support.v4.media.session.b_2.y(caught);
            }

            // A fallback result of type j5.c_2 becomes a null cursor, which yields all-null
            // columns.
            result = (Cursor) (fallbackResult instanceof j5.c_2 ? null : fallbackResult);
        }

        Cursor cursor = (Cursor) result;
        // No cursor gives empty columns rather than an error.
        if (cursor == null) {
            return new QueriedColumns(null, null, null);
        } else {
            Cursor activeCursor = cursor;

            QueriedColumns queriedColumns;
            try {
                // Only the first row is read; an empty cursor also gives all-null columns.
                if (!activeCursor.moveToFirst()) {
                    queriedColumns = new QueriedColumns(null, null, null);
                } else {
                    // getColumnIndex returns -1 for a column the provider did not return, and the
                    // matching value then stays null.
                    int nameColumn = activeCursor.getColumnIndex("_display_name");
                    int sizeColumn = activeCursor.getColumnIndex("_size");
                    int lastModifiedColumn = activeCursor.getColumnIndex("last_modified");

                    String displayName;
                    nameLookup: {
                        if (nameColumn >= 0) {
                            if (activeCursor.isNull(nameColumn)) {
                                displayName = null;
                            } else {
                                String rawName = activeCursor.getString(nameColumn);
                                if (rawName == null) {
                                    displayName = null;
                                } else {
                                    // A name that is blank after trimming is reported as null, so
                                    // "  " gives null and " a.mp4 " gives "a.mp4".
                                    String trimmedName = StringsKt.trim(rawName).toString();
                                    int length = trimmedName.length();
                                    if (length > 0) {
                                        displayName = trimmedName;
                                        break nameLookup;
                                    }
                                    displayName = null;
                                }
                            }
                            break nameLookup;
                        }

                        displayName = null;
                    }

                    Long sizeBytes;
                    if (sizeColumn >= 0 && !activeCursor.isNull(sizeColumn)) {
                        // Size and last-modified are passed on unchecked; queryMetadata filters
                        // out negative sizes and non-positive times.
                        sizeBytes = activeCursor.getLong(sizeColumn);
                    } else {
                        sizeBytes = null;
                    }

                    Long lastModifiedMs;
                    if (lastModifiedColumn >= 0 && !activeCursor.isNull(lastModifiedColumn)) {
                        lastModifiedMs = activeCursor.getLong(lastModifiedColumn);
                    } else {
                        lastModifiedMs = null;
                    }

                    queriedColumns = new QueriedColumns(displayName, sizeBytes, lastModifiedMs);
                }
            } catch (Throwable caught) {
                // On a throw, the cursor and the error are passed to a.a_2.h and the error is then
                // rethrown to the caller.
                try {
                    throw caught;
                } finally {
                    a.a_2.h(activeCursor, caught);
                }
            }

            activeCursor.close();
            return queriedColumns;
        }
    }

    /**
     * Returns null when the string does not parse or its scheme is not content (compared ignoring
     * case, so a null scheme also gives null); otherwise it returns a map that may be empty.
     */
    public final LinkedHashMap queryMetadata(String content) throws IOException {
        Object parsedUriResult;
        try {
            parsedUriResult = Uri.parse(content);
        } catch (Throwable caught) {
            parsedUriResult = android.support.v4.media.session.b_2.y(caught);
        }

        Uri uri = (Uri) (parsedUriResult instanceof j5.c_2 ? null : parsedUriResult);
        if (uri == null) {
            return null;
        } else {
            Uri parsedUri = uri;
            if (!"content".equalsIgnoreCase(parsedUri.getScheme())) {
                return null;
            } else {
                // LinkedHashMap keeps insertion order: mimeType, displayName, size, lastModified,
                // each added only when present.
                LinkedHashMap metadata = new LinkedHashMap();

                Object rawMimeResult;
                try {
                    rawMimeResult = this.contentResolver.getType(parsedUri);
                } catch (Throwable caught) {
                    rawMimeResult = android.support.v4.media.session.b_2.y(caught);
                }

                // A failed getType call or a blank type leaves mimeType out of the map.
                String rawMimeType = (String) (rawMimeResult instanceof j5.c_2 ? null : rawMimeResult);
                String mimeType;
                if (rawMimeType != null) {
                    String trimmedMime = StringsKt.trim(rawMimeType).toString();
                    int mimeLength = trimmedMime.length();
                    mimeType = mimeLength <= 0 ? null : trimmedMime;
                } else {
                    mimeType = null;
                }

                if (mimeType != null) {
                    metadata.put("mimeType", mimeType);
                }

                QueriedColumns columns = this.queryFileInfo(parsedUri);
                String displayName = columns.displayName;
                if (displayName != null) {
                    metadata.put("displayName", displayName);
                }

                Number sizeBytes = columns.size;
                if (sizeBytes != null) {
                    long sizeValue = sizeBytes.longValue();
                    Number validSize;
                    // Zero counts as a valid size; only negative values are left out.
                    if (sizeValue >= 0L) {
                        validSize = sizeBytes;
                    } else {
                        validSize = null;
                    }

                    if (validSize != null) {
                        metadata.put("size", validSize.longValue());
                    }
                }

                Long rawLastModified = columns.lastModified;
                long lastModifiedMs;
                if (rawLastModified != null && rawLastModified > 0) {
                    // values this large are taken as milliseconds and reduced to seconds
                    Long value;
                    // Values of 10000000000 or more are divided by 1000, so 12345678901234 becomes
                    // 12345678901 while 1234567890 is kept; zero, negative or missing values leave
                    // the key out.
                    if (rawLastModified >= 10000000000L) {
                        value = rawLastModified / 1000L;
                    } else {
                        value = rawLastModified;
                    }

                    lastModifiedMs = value;
                } else {
                    lastModifiedMs = 0L;
                }

                if (lastModifiedMs > 0L) {
                    metadata.put("lastModified", lastModifiedMs);
                }

                return metadata;
            }
        }
    }
}

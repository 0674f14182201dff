/*
 * Where http requests ended after redirects: the landing uri of each original uri (keyed by its
 * string) with the clock time it was stored. RedirectAwareDataSource reads and drops entries under
 * lock and stores them through store.
 */
package io.telrivo.player;

import android.net.Uri;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;

public final class RedirectCache {
    public final Object lock = new Object();
    public final Map<String, LandedUriEntry> entries = new HashMap<>();
    /** Milliseconds of a monotonic clock; entries are aged by it. */
    public final Function0<Long> clock;

    public RedirectCache(Function0<Long> clock) {
        this.clock = clock;
    }

    public RedirectCache() {
        this(SystemClock::elapsedRealtime);
    }

    /**
     * Records that originalUri ended at actualUri. A request that ended where it started leaves
     * no entry, so later opens go to the original uri.
     */
    public void store(Uri originalUri, Uri actualUri) {
        String key = originalUri.toString();
        synchronized (lock) {
            if (key.equals(actualUri.toString())) {
                entries.remove(key);
            } else {
                entries.put(key, new LandedUriEntry(actualUri, clock.invoke()));
            }
        }
    }
}

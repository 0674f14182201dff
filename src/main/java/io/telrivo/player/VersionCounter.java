/*
 * Holds an atomic counter that bump always leaves even, through a compare-and-set loop that
 * retries when another thread changed the value in between. For example, 4 becomes 6 and 5 becomes
 * 6.
 */
package io.telrivo.player;

import java.util.concurrent.atomic.AtomicLong;

public final class VersionCounter {

    public final AtomicLong counter = new AtomicLong(0);

    /** Advances the counter by 2 from an even value and by 1 from an odd one. */
    public final void bump() {
        long c;
        do {
            c = counter.get();
        } while (!counter.compareAndSet(c, (c % 2) == 0 ? c + 2 : c + 1));
    }
}

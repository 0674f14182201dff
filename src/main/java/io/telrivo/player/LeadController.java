/*
 * Lead state of a cache-side extraction session: whether the loader is currently leading and how
 * many leads it has counted. CacheSideLoader resets both whenever a run starts or seeks.
 */
package io.telrivo.player;

public final class LeadController {
    public volatile boolean leading;
    public volatile int leadCount;
}

/*
 * The cache side of a stream that a cache-side extraction session reads from. The session only
 * holds it (TelrivoCacheSideSessionSpec, CacheSideLoader); no member of it is called yet.
 */
package io.telrivo.player;

public final class CacheSource {
}

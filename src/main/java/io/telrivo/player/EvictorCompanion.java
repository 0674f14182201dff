/*
 * Empty holder exposed as ForwardWindowCacheEvictor.Companion; it has no fields or methods.
 */
package io.telrivo.player;

public final class EvictorCompanion {
}

/*
 * Both fields are volatile, so writes on one thread become visible to others.
 */
package io.telrivo.player;

/** Capture state read and written from several threads. */
public final class CaptureFlags {
    public volatile int generation;
    public volatile boolean cancelled;
}

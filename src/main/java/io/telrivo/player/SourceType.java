/*
 * Family of an external video player, which decides the launch extras and the result fields read
 * back: VLC-style extras (ordinal 0), MX-style extras (ordinal 1), or none (BASIC).
 */
package io.telrivo.player;

public enum SourceType {
    VLC,
    MX,
    BASIC
}

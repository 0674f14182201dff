/*
 * Three cache modes, each carrying a lowercase string value.
 */
package io.telrivo.player;

public enum CacheMode {
    DISK("disk"),
    TAP("tap"),
    TEE("tee");

    public final String value;

    CacheMode(String value) { this.value = value; }
}

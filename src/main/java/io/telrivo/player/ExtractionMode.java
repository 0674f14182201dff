/*
 * Two-value switch between extracting and throttling.
 */
package io.telrivo.player;

public enum ExtractionMode {
    EXTRACT,
    THROTTLE
}

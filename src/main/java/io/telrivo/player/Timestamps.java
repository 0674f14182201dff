/*
 * Wall-clock times (ms since the epoch) as text for report lines, in UTC, for example
 * 1767225600123 as "2026-01-01T00:00:00.123Z".
 */
package io.telrivo.player;

import java.time.Instant;

public final class Timestamps {
    private Timestamps() {
    }

    public static String format(long epochMs) {
        return Instant.ofEpochMilli(epochMs).toString();
    }
}

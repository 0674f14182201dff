/*
 * One open hang of a HangMonitor: the uptime and wall time of the last healthy tick before it, its
 * id, the DiagLine lines gathered for its stages, and whether the 10 s stage was reported.
 */
package io.telrivo.player;

import java.util.ArrayList;
import java.util.List;

public final class HangRecord {
    public final long startUptimeMs;
    public final long startElapsedMs;
    public final String id;
    public final List<DiagLine> lines = new ArrayList<>();
    public boolean escalated;

    public HangRecord(long startUptimeMs, long startElapsedMs, String id) {
        this.startUptimeMs = startUptimeMs;
        this.startElapsedMs = startElapsedMs;
        this.id = id;
    }
}

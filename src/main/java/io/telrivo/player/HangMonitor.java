/*
 * Detects stalls from periodic onTick calls. A tick is healthy when the debuggerAttached supplier
 * returns true or realtimeMs is at least 2500; a healthy tick records the current time and clears
 * any hang. Otherwise the monitor measures how far uptime has moved past the last healthy uptime.
 * At 3 s it opens a HangRecord with frame lines; at 10 s it escalates once; once lastUptimeMs
 * passes the hang's start, it logs a recovered line and sends the lines to both sinks. Every tick
 * ends in runCheckOnce, which uses running so that only one checkTask is scheduled at a time.
 */
package io.telrivo.player;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Detects stalls between ticks: a hang is reported once it has been blocked for
 * 3 s, again at 10 s with fresh frames, and once more when it recovers.
 */
public final class HangMonitor {
    private static final int FRAME_COUNT = 40;
    private static final long HANG_STAGE_3S_MS = 3000L;
    private static final long HANG_STAGE_10S_MS = 10000L;
    private static final long RECENT_SCHED_MS = 1500L;
    public final DecoderState scheduler;
    /**
     * Polled on each tick; a true result marks the tick healthy.
     */
    public final kotlin.jvm.functions.Function0 debuggerAttached;
    public final kotlin.jvm.functions.Function1 checkScheduler;
    /**
     * Supplies the text lines logged after each stage header.
     */
    public final kotlin.jvm.functions.Function0 mainStackTrace;
    public final kotlin.jvm.functions.Function2 reportFlusher;
    public final kotlin.jvm.functions.Function2 diagSink;
    public volatile long lastUptimeMs;
    public volatile long lastElapsedMs;
    /**
     * Incremented for each new hang so that ids stay unique.
     */
    public int hangCount;
    /**
     * The hang currently open, or null; it is only set and read in onTick.
     */
    public HangRecord activeHang;
    public long lastReportMs;
    public final AtomicBoolean running;
    public final ClockTask checkTask;

    public HangMonitor(DecoderState scheduler, kotlin.jvm.functions.Function0 debuggerAttached, kotlin.jvm.functions.Function1 checkScheduler, kotlin.jvm.functions.Function0 mainStackTrace, kotlin.jvm.functions.Function2 reportFlusher, kotlin.jvm.functions.Function2 diagSink) {
        this.scheduler = scheduler;
        this.debuggerAttached = debuggerAttached;
        this.checkScheduler = checkScheduler;
        this.mainStackTrace = mainStackTrace;
        this.reportFlusher = reportFlusher;
        this.diagSink = diagSink;
        this.running = new AtomicBoolean(false);
        this.checkTask = new ClockTask(this, 1);
    }

    /** Called by the watchdog thread after it reset the state: schedules the first check. */
    public final void onStart() {
        runCheckOnce();
    }

    public final void runCheckOnce() {
        // Returns if a check is already scheduled.
        if (!this.running.compareAndSet(false, true)) {
            return;
        }

        Object result;
        try {
            result = (Boolean) this.checkScheduler.invoke(this.checkTask);
        } catch (Throwable throwable) {
            result = kotlin.ResultKt.createFailure(throwable);
        }

        // A failure result counts as false; only a true result leaves running set, and any other
        // result resets it so the next tick can schedule again.
        if (((Boolean) (result instanceof kotlin.Result.Failure ? false : result))) {
            return;
        }

        this.running.set(false);
    }

    public final void onTick(long uptimeMs, long elapsedMs, long realtimeMs) {
        if ((Boolean) this.debuggerAttached.invoke()) {
            this.lastUptimeMs = uptimeMs;
            this.lastElapsedMs = elapsedMs;
            this.activeHang = null;
            runCheckOnce();
            return;
        }

        // Equivalent to realtimeMs >= 2500.
        if (realtimeMs - 1000L >= RECENT_SCHED_MS) {
            this.lastUptimeMs = uptimeMs;
            this.lastElapsedMs = elapsedMs;
            this.activeHang = null;
            runCheckOnce();
            return;
        }

        long lastUptime = this.lastUptimeMs;
        long lastElapsed = this.lastElapsedMs;
        HangRecord stalled = this.activeHang;
        // Recovery: lastUptimeMs is volatile and has moved past the hang's start uptime, so the
        // stall has ended.
        if (stalled != null && lastUptime > stalled.startUptimeMs) {
            long recoveredMs = lastUptime - stalled.startUptimeMs;
            if (recoveredMs < 0L) recoveredMs = 0L;
            List lines = stalled.lines;
            String id = stalled.id;
            lines.add(new DiagLine("warn", "[hang] id=" + id + " stage=recovered started=" + Timestamps.format(stalled.startElapsedMs) + " duration=" + recoveredMs + "ms"));
            List snapshot = kotlin.collections.CollectionsKt.toList(stalled.lines);
            String hangKey = stalled.id;
            // Cleared before flushing so the next tick starts fresh; recovery lines go to both
            // sinks, while stage lines go only to reportFlusher.
            this.activeHang = null;
            this.reportFlusher.invoke(hangKey, snapshot);
            this.diagSink.invoke(hangKey, snapshot);
            runCheckOnce();
            return;
        }

        long stalledMs = uptimeMs - lastUptime;
        if (stalled == null) {
            // With a last healthy uptime of 10000 and a tick at 13200, 3200 ms have passed, which
            // opens a hang; a tick at 20500 gives 10500 and escalates.
            if (stalledMs >= HANG_STAGE_3S_MS) {
                // Zero-padded id from elapsed time and count, such as 0000000123456_0001 for
                // 123456 ms and the first hang.
                String hangId = String.format(Locale.US, "%013d_%04d", elapsedMs, ++this.hangCount);
                List<String> frames = kotlin.collections.CollectionsKt.take((Iterable) this.mainStackTrace.invoke(), FRAME_COUNT);
                HangRecord newHang = new HangRecord(lastUptime, lastElapsed, hangId);
                newHang.lines.add(new DiagLine("warn", "[hang] id=" + hangId + " stage=3s started=" + Timestamps.format(lastElapsed) + " blocked=" + stalledMs + "ms frames=" + frames.size()));
                for (String f : frames) newHang.lines.add(new DiagLine("warn", "[hang]   at " + f));
                this.activeHang = newHang;
                this.reportFlusher.invoke(hangId, kotlin.collections.CollectionsKt.toList(newHang.lines));
            }
        } else if (!stalled.escalated && stalledMs >= HANG_STAGE_10S_MS) {
            // Set first so that the 10 s stage is reported once per hang.
            stalled.escalated = true;
            List<String> frames2 = kotlin.collections.CollectionsKt.take((Iterable) this.mainStackTrace.invoke(), FRAME_COUNT);
            stalled.lines.add(new DiagLine("warn", "[hang] id=" + stalled.id + " stage=10s started=" + Timestamps.format(stalled.startElapsedMs) + " blocked=" + stalledMs + "ms frames=" + frames2.size()));
            for (String f : frames2) stalled.lines.add(new DiagLine("warn", "[hang]   at " + f));
            this.reportFlusher.invoke(stalled.id, kotlin.collections.CollectionsKt.toList(stalled.lines));
        }

        runCheckOnce();
    }
}

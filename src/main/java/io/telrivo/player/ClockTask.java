/*
 * Runs one of two jobs on a HangMonitor, chosen by type. Type 0 resets the monitor's timestamps
 * and hang state and calls onStart. It then calls onTick about once a second with the current
 * uptime, the wall time and the gap since the last tick, and keeps its thread until that thread is
 * interrupted. Any other type only refreshes lastUptimeMs and lastElapsedMs and clears running.
 */
package io.telrivo.player;

import android.os.SystemClock;

public final class ClockTask implements Runnable {
    public final int type;

    public ClockTask(HangMonitor hangMonitor, int type) {
        this.type = type;
        this.owner = hangMonitor;
    }

    public final HangMonitor owner;

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                // Watchdog loop: ticks about once per second until the thread is interrupted.
                HangMonitor babysitter = this.owner;
                long startUptime = SystemClock.uptimeMillis();
                long startWall = System.currentTimeMillis();
                // lastElapsedMs takes wall-clock time while the other two take uptime;
                // lastReportMs seeds the first gap so it starts near 1000.
                babysitter.lastUptimeMs = startUptime;
                babysitter.lastElapsedMs = startWall;
                babysitter.lastReportMs = startUptime;
                babysitter.activeHang = null;
                babysitter.running.set(false);
                babysitter.onStart();
                for (; ; ) {
                    // Both this check and an interrupt during sleep return, so interrupting the
                    // thread is how the loop stops.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }

                    try {
                        long nowUptime = SystemClock.uptimeMillis();
                        long nowWall = System.currentTimeMillis();
                        // gap runs from the moment the previous onTick returned, so a 3 s stall on
                        // top of the sleep shows as about 4000.
                        long gap = nowUptime - babysitter.lastReportMs;
                        try {
                            babysitter.onTick(nowUptime, nowWall, gap);
                            // The finally block runs before continue takes effect, so lastReportMs
                            // is refreshed even when onTick throws.
                            continue;
                        } finally {
                            babysitter.lastReportMs = SystemClock.uptimeMillis();
                        }
                    } catch (Throwable b) {
                        // This catch block has no return or break, so the loop goes on to the next
                        // tick.
                        kotlin.ResultKt.createFailure(b);
                    }
                }
            default:
                HangMonitor babysitter1 = this.owner;
                // getClass() throws NullPointerException when scheduler is null; the times
                // themselves come from SystemClock and System directly.
                babysitter1.scheduler.getClass();
                babysitter1.lastUptimeMs = SystemClock.uptimeMillis();
                babysitter1.scheduler.getClass();
                babysitter1.lastElapsedMs = System.currentTimeMillis();
                babysitter1.running.set(false);
                return;
        }
    }
}

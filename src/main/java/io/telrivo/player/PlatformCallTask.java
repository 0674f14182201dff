/*
 * Packs two posted callbacks into one Runnable. Mode 0 forwards its output mode and flag to
 * ExoVideoPlatformView.applyGlOutputMode. Mode 1 drains the work loop's queue, then runs its own
 * task, and reports any exception to the loop.
 */
package io.telrivo.player;

/**
 * Runnable bodies of two posted tasks; {@code mode} selects which run() to execute:
 * 0 applies an output mode on an {@link ExoVideoPlatformView}, 1 runs the queued
 * tasks of a {@code u0.v0_2} executor before the given task, skipping everything
 * when the executor's cancel flag and {@code flag} are both set.
 */
public final class PlatformCallTask implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean flag;
    public final Object argument;

    public PlatformCallTask(ExoVideoPlatformView videoView, String outputMode, boolean truncateCaches) {
        mode = 0;
        target = videoView;
        argument = outputMode;
        flag = truncateCaches;
    }

    public PlatformCallTask(u0.v0_2 workLoop, boolean flush, u0.u0_2 work) {
        mode = 1;
        target = workLoop;
        flag = flush;
        argument = work;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                ExoVideoPlatformView.applyGlOutputMode((ExoVideoPlatformView) target, (String) argument, flag);
                return;
            default: {
                u0.v0_2 workLoop = (u0.v0_2) target;
                boolean flush = flag;
                u0.u0_2 work = (u0.u0_2) argument;
                try {
                    synchronized (workLoop.e) {
                        // Checked once under the lock; a cancel set after this point does not stop
                        // the drain.
                        if (workLoop.g && flush) {
                            return;
                        }
                    }
                    while (true) {
                        u0.u0_2 next;
                        // Each poll holds the lock briefly and each task runs outside it, so a
                        // queued task can take the same lock or enqueue more work without
                        // blocking.
                        synchronized (workLoop.e) {
                            next = (u0.u0_2) workLoop.f.poll();
                        }
                        if (next == null) {
                            break;
                        }
                        next.run();
                    }
                    // The given task runs after everything queued, including items added during
                    // the drain.
                    work.run();
                } catch (Exception error) {
                    // An exception stops the drain: the remaining items stay queued and the given
                    // task is skipped.
                    workLoop.b(error);
                }
                return;
            }
        }
    }
}

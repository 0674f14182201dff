/*
 * Creates named threads for the player's background work, with the kind chosen at construction.
 * Kinds 0, 1, 4, 5 and every value above 5 build a daemon thread here, so they do not keep the
 * process alive. Kinds 2 and 3 leave thread creation to ExoVideoPlatformView.
 */
package io.telrivo.player;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {

    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                Thread thread = new Thread(runnable, "telrivo-content-disc");
                thread.setDaemon(true);
                return thread;
            case 1:
                Thread thread2 = new Thread(runnable, "exo-pgs-decoder");
                thread2.setDaemon(true);
                // Priority 4 is one step below the normal priority of 5, so this thread yields to
                // normal-priority work.
                thread2.setPriority(4);
                return thread2;
            case 2:
                return ExoVideoPlatformView.createThread(runnable);
            case 3:
                return ExoVideoPlatformView.createWorkerThread(runnable);
            case 4:
                Thread thread3 = new Thread(runnable, "telrivo-hang-io");
                thread3.setDaemon(true);
                return thread3;
            case 5:
                Thread thread4 = new Thread(runnable, "exo-scrub-preview");
                thread4.setDaemon(true);
                return thread4;
            default:
                Thread thread5 = new Thread(runnable, "exo-ass-renderer");
                thread5.setDaemon(true);
                // Sets priority 5, the normal priority, which applies to any kind outside 0 to 5.
                thread5.setPriority(Thread.NORM_PRIORITY);
                return thread5;
        }
    }
}

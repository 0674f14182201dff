/*
 * Runnable that can be posted to run an ExoVideoPlatformView callback. Tag 0 runs onCoverTimeout,
 * and any other tag runs runViewTask on the same view.
 */
package io.telrivo.player;

/**
 * Runs one of two {@link ExoVideoPlatformView} callbacks, selected by {@code kind}.
 */
public final class ViewTask implements Runnable {

    public final int kind;
    public final ExoVideoPlatformView view;

    public ViewTask(ExoVideoPlatformView viewParam, int tag) {
        this.kind = tag;
        this.view = viewParam;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ExoVideoPlatformView.onCoverTimeout(this.view);
                return;
            default:
                ExoVideoPlatformView.runViewTask(this.view);
                return;
        }
    }
}

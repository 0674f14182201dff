/*
 * Work a view posts for its next animation frame. The kind names the work; kind 11 (the only one
 * posted) drains a FrameView: its scheduled flag is cleared first, so an action queued meanwhile
 * posts a fresh callback, and then the queued actions run in the order they were queued.
 */
package app.dispatch;

import app.subtitle.ass.FrameView;

public final class ViewAction implements Runnable {
    public final int kind;
    public final Object target;

    public ViewAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        FrameView view = (FrameView) this.target;
        view.scheduled = false;
        while (!view.pending.isEmpty()) {
            ((Runnable) view.pending.removeFirst()).run();
        }
    }
}

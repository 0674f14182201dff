/*
 * Choreographer callback that, on each vsync while the session is live, visible, unpaused and not
 * in fallback, restarts timing from the session clock and posts itself again.
 */
package app.subtitle.ass;

import android.view.Choreographer;

public final class VsyncCallback implements Choreographer.FrameCallback {
    public final AssSession owner;

    public VsyncCallback(AssSession owner) {
        this.owner = owner;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Cleared first so every early return leaves the session free to post a new callback.
        owner.frameCallbackPosted = false;
        if (owner.released || !owner.ready) return;
        if (!owner.surfaceVisible || owner.paused || owner.fellBack) return;
        long pos = ((Number) owner.clock.invoke()).longValue();
        if (pos < 0) pos = 0;
        owner.setStartTime(pos, false);
        // Reposting happens only on the success path, so the vsync chain stops once any condition
        // above fails.
        owner.scheduleFrameCallback();
    }
}

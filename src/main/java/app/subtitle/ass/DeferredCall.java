/*
 * Runs one of three deferred actions chosen by kind. Kind 0 completes a frame token on a live
 * session. Kind 1 cancels the vsync callback, completes the token, then ticks auxClock if the
 * session is still live. Any other kind reports a position event, code 1010, to an event
 * collector.
 */
package app.subtitle.ass;

public final class DeferredCall implements Runnable {
    public final long value;
    public final Object target;
    public final int kind;

    /**
     * The stored long is a frame or seek token for kinds 0 and 1, and a position for the other
     * kind.
     */
    public DeferredCall(Object target, long token, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = token;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AssSession session = (AssSession) this.target;
                final long token = this.value;
                if (!session.released) {
                    session.publishPending(token);
                }
                return;
            case 1:
                AssSession session2 = (AssSession) this.target;
                final long seekToken = this.value;
                session2.cancelFrameCallback();
                // Unlike kind 0, completion here runs even on a released session, and only the
                // auxClock tick checks release.
                session2.publishPending(seekToken);
                if (!session2.released) {
                    session2.auxClock.invoke();
                }
                return;
            default:
                audio.SessionHolder holder = (audio.SessionHolder) this.target;
                final long posMs = this.value;
                // The listener reports the position to the player's event collector as event
                // 1010, with the event time taken there.
                holder.listener.onAudioPositionAdvancing(posMs);
                return;
        }
    }
}

/*
 * Runs one of three deferred actions chosen by kind. Kind 0 completes a frame token on a live
 * session. Kind 1 cancels the vsync callback, completes the token, then ticks auxClock if the
 * session is still live. Any other kind reports a position event, code 1010, to an event
 * collector.
 */
package app.subtitle.ass;

import p0.p0_2;

public final class DeferredCall implements Runnable {
    public final long frameId;
    public final Object target;
    public final int kind;

    /**
     * The stored long is a frame or seek token for kinds 0 and 1, and a position for the other
     * kind.
     */
    public DeferredCall(Object target, long token, int i) {
        this.kind = i;
        this.target = target;
        this.frameId = token;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AssSession session = (AssSession) this.target;
                final long token = this.frameId;
                if (!session.released) {
                    session.completeFrame(token);
                }
                return;
            case 1:
                AssSession session2 = (AssSession) this.target;
                final long seekToken = this.frameId;
                session2.cancelFrameCallback();
                // Unlike kind 0, completion here runs even on a released session, and only the
                // auxClock tick checks release.
                session2.completeFrame(seekToken);
                if (!session2.released) {
                    session2.auxClock.a();
                }
                return;
            default:
                x0.u holder = (x0.u) this.target;
                final long posMs = this.frameId;
                x0.v_2 listener = holder.b;
                String ignored = p0_2.a;
                w0.w_2 collector = ((v0.x_2) listener).o.G;
                w0.a_2 eventTime = collector.p();
                // The event time is taken from the collector first and then passed both to the
                // call and inside the payload.
                collector.q(eventTime, 1010, new u3.a_2(posMs, eventTime));
                return;
        }
    }
}

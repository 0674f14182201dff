/*
 * Runnable that reads the track type of the renderer at trackIndex and reports it, with the index
 * and enabled flag, through the owner's M under code 1033.
 */
package playback;

public final class TrackTypeNotifier implements Runnable {
    public final boolean enabled;
    public final int trackIndex;
    public final l0_2 owner;

    public TrackTypeNotifier(l0_2 owner, int trackIndex, boolean enabled) {
        this.owner = owner;
        this.trackIndex = trackIndex;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        l0_2 owner = this.owner;
        w0.w_2 transactionLog = owner.M;
        q1_2[] renderers = owner.o;
        int index = this.trackIndex;
        // The type is read when the task runs, not when it is built; trackIndex must lie within
        // owner.o or the lookup throws.
        int trackType = renderers[index].a.getTrackType();
        w0.a_2 token = transactionLog.p();
        transactionLog.q(token, 1033, new w0.m_2(token, index, trackType, this.enabled));
    }
}

/*
 * Tracks a media position that advances with real time while started. positionUs is the base,
 * startRealtimeMs is the realtime when that base was set, and getPositionUs adds the elapsed time
 * scaled by the playback parameters. resetPosition and setPlaybackParameters rebase the position
 * so that each change applies from the moment of the call.
 */
package io.telrivo.player;

import android.os.SystemClock;

import java.util.ArrayList;

public final class StandaloneMediaClock implements v0.r0_2 {
    public final Object clock;
    public long positionUs;
    public long startRealtimeMs;
    public boolean started;

    public Object playbackParameters;

    public StandaloneMediaClock(p0.f_2 clock) {
        this.clock = clock;
        this.playbackParameters = m0.a1_2.d;
    }

    /**
     * This constructor puts other types in the fields: a String in clock and a list in
     * playbackParameters. The clock methods cast these to p0.f_2 and m0.a1_2, so they suit only
     * instances built by the other constructor.
     */
    public StandaloneMediaClock(long nowUs, long bufferUs, String deviceInfo) {
        ArrayList failureTimestampsMs = new ArrayList();
        this.clock = deviceInfo;
        this.positionUs = nowUs;
        this.startRealtimeMs = bufferUs;
        this.started = false;
        this.playbackParameters = failureTimestampsMs;
    }

    public final void resetPosition(long positionUs) {
        this.positionUs = positionUs;
        if (this.started) {
            ((p0.j0_2) ((p0.f_2) this.clock)).getClass();
            this.startRealtimeMs = SystemClock.elapsedRealtime();
        }
    }

    public final void start() {
        // Repeated calls keep the first start time.
        if (!this.started) {
            ((p0.j0_2) ((p0.f_2) this.clock)).getClass();
            this.startRealtimeMs = SystemClock.elapsedRealtime();
            this.started = true;
        }
    }

    @Override
    public final m0.a1_2 getPlaybackParameters() {
        return (m0.a1_2) this.playbackParameters;
    }

    @Override
    public final long getPositionUs() {
        long j = this.positionUs;
        if (this.started) {
            ((p0.j0_2) ((p0.f_2) this.clock)).getClass();
            long latencyMs = SystemClock.elapsedRealtime() - this.startRealtimeMs;
            m0.a1_2 oldPlaybackParameters = (m0.a1_2) this.playbackParameters;
            return j + (oldPlaybackParameters.a == 1.0f ? p0.p0_2.V(latencyMs) : latencyMs * oldPlaybackParameters.c);
        }
        return j;
    }

    @Override
    public final void setPlaybackParameters(m0.a1_2 playbackParameters) {
        if (this.started) {
            // Rebasing first credits the time already elapsed at the old speed, before the new
            // parameters apply.
            resetPosition(getPositionUs());
        }
        this.playbackParameters = playbackParameters;
    }
}

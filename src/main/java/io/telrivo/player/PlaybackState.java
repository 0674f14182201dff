/*
 * Holds mutable playback bookkeeping: lifecycle flags, the current surface, several timestamps,
 * counters and a selected track. reset returns most fields to their defaults for a new start time
 * and calls clearTimestamps. Long.MIN_VALUE marks a timestamp as unset and -1 marks no selected
 * track. reset leaves anchorTime, lastAudioTime and lastVideoTime unchanged, and clearTimestamps
 * clears only lastSyncTime and lastFrameTime.
 */
package io.telrivo.player;

import android.view.SurfaceHolder;

public final class PlaybackState {
    /**
     * Shared decision with action NONE, an empty string and zero, available without allocating a
     * new instance.
     */
    public static final RecoveryDecision EMPTY = new RecoveryDecision(RecoveryAction.NONE, "", 0);
    public long anchorTime;
    public boolean started;
    public boolean buffering;
    public boolean ended;
    public boolean errored;
    public SurfaceHolder surface;
    public long lastSyncTime;
    public long lastFrameTime;
    public long lastAudioTime;
    public long lastVideoTime;
    public int errorCount;
    public long startTime;
    public long pendingSeek;
    public int bufferedCount;
    public int selectedTrack;
    public int stallCount;
    public long lastTimeA;
    public long lastTimeB;
    public int droppedFrames;
    public int renderedFrames;
    public long clockTime;
    public long clockBase;

    public final void reset(long startTime) {
        this.started = false;
        this.buffering = false;
        this.ended = false;
        this.errored = false;
        this.surface = null;
        clearTimestamps();
        this.errorCount = 0;
        this.startTime = startTime;
        // Long.MIN_VALUE means no seek is pending; the zero-based counters below restart with each
        // reset.
        this.pendingSeek = Long.MIN_VALUE;
        this.bufferedCount = 0;
        this.selectedTrack = -1;
        this.stallCount = 0;
        this.lastTimeA = Long.MIN_VALUE;
        this.lastTimeB = Long.MIN_VALUE;
        this.droppedFrames = 0;
        this.renderedFrames = 0;
        this.clockTime = Long.MIN_VALUE;
        this.clockBase = Long.MIN_VALUE;
    }

    public final void clearTimestamps() {
        this.lastSyncTime = Long.MIN_VALUE;
        this.lastFrameTime = Long.MIN_VALUE;
    }
}

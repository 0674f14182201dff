/*
 * Keeps decoded TextCue sets keyed first by a cue key and then by a track id, with all of them
 * guarded by lock. onTapTrack picks one key and track as the tapped pair and copies its stored
 * cues into tapCues. Later additions to that pair are appended and delivered through flushRunnable
 * on the handler, either at once on a tap or 500 ms after the first queued cue. tapOff ends the
 * pairing, and reset also wipes the store.
 */
package io.telrivo.player;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import kotlin.jvm.internal.Intrinsics;

// Stores decoded cues per source and track, and hands the cues of the tapped track on in batches.
public final class CueBuffer {
    public final Handler handler;
    public final CueListener listener;
    public final Object lock = new Object();
    /**
     * Maps a cue key to a map from track id to a TreeSet of TextCue; the TreeSet drops duplicates
     * and keeps its own sort order.
     */
    public final HashMap cueStore = new HashMap();
    /**
     * Cues waiting for the next flush of the tapped track.
     */
    public final ArrayList<TimedCue> tapCues = new ArrayList<>();
    public String activeCueKey;
    public String activeTrackId;
    /**
     * Set when a flush is posted, so further cues in the batch window do not post again.
     */
    public boolean flushScheduled;
    public final DispatchTask flushRunnable = new DispatchTask(8, this);

    public CueBuffer(Handler handler, CueListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    // Adds a cue to its track's set, capped at 20000 entries, and queues it when that track is tapped.
    public static final void addCue(CueBuffer buffer, String cueKey, String trackId, TimedCue cue) {
        synchronized (buffer.lock) {
            Map trackMap = (Map) buffer.cueStore.get(cueKey);
            if (trackMap == null) {
                trackMap = new HashMap();
                buffer.cueStore.put(cueKey, trackMap);
            }

            Object cueSet = trackMap.get(trackId);
            if (cueSet == null) {
                cueSet = new TreeSet();
                trackMap.put(trackId, cueSet);
            }

            TreeSet set = (TreeSet) cueSet;
            // Once a track holds 20000 cues it accepts nothing more, and a cue already in the set
            // is ignored; in neither case does anything reach tapCues.
            if (set.size() >= 20000) {
                return;
            } else if (!set.add(cue)) {
                return;
            } else {
                // cueKey.equals needs a non-null cueKey, while trackId is compared null-safely
                // against activeTrackId.
                if (cueKey.equals(buffer.activeCueKey) && Intrinsics.areEqual(trackId, buffer.activeTrackId)) {
                    buffer.tapCues.add(cue);
                    if (!buffer.flushScheduled) {
                        buffer.flushScheduled = true;
                        buffer.handler.postDelayed(buffer.flushRunnable, 500L);
                    }
                }
            }
        }
    }

    // Drops all stored cues and any pending flush.
    public final void reset() {
        // Removing the posted callback first means a pending flush does not run after the state is
        // cleared.
        this.handler.removeCallbacks(this.flushRunnable);
        synchronized (this.lock) {
            this.activeCueKey = null;
            this.activeTrackId = null;
            this.tapCues.clear();
            this.cueStore.clear();
        }
    }

    /**
     * Binds the tap to a track only when a cue set exists for it and flushes its cues at once;
     * returns false when there is no such set.
     */
    public final boolean onTapTrack(String cueKey, String trackId) {
        synchronized (this.lock) {
            Map trackSets = (Map) this.cueStore.get(cueKey);
            TreeSet trackSet = trackSets != null ? (TreeSet) trackSets.get(trackId) : null;
            if (trackSet == null) {
                return false;
            }

            this.activeCueKey = cueKey;
            this.activeTrackId = trackId;
            this.tapCues.clear();
            this.tapCues.addAll(trackSet);
            Log.i("ExoVideoView", "[AI-SUB] exo tap on track=" + trackId + " stored=" + trackSet.size());
            this.flushScheduled = true;
        }

        // Outside the lock, any delayed flush is removed and replaced by an immediate one, so the
        // copied cues go out without the 500 ms wait.
        handler.removeCallbacks(flushRunnable);
        handler.post(flushRunnable);
        return true;
    }

    // Stops delivery for the tapped track; stored cues stay.
    public final void tapOff() {
        synchronized (this.lock) {
            if (this.activeTrackId != null) {
                Log.i("ExoVideoView", "[AI-SUB] exo tap off");
            }

            this.activeCueKey = null;
            this.activeTrackId = null;
            this.tapCues.clear();
        }
    }
}

/* Stand-in for Media3 TrackSelector (called members only). */
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.TrackSelectionParameters;

public abstract class TrackSelector {
    /** Told when the selections made so far no longer hold, e.g. after new parameters. */
    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();
    }

    private InvalidationListener listener;

    /** Called by the player that uses this selector. */
    public void init(InvalidationListener listener) {
        this.listener = listener;
    }

    public abstract TrackSelectionParameters getParameters();

    protected final void invalidate() {
        InvalidationListener current = listener;
        if (current != null) {
            current.onTrackSelectionsInvalidated();
        }
    }
}

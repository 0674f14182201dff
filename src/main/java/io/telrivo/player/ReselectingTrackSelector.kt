/*
 * Exposes DefaultTrackSelector's protected invalidate, so callers can force track selection to run
 * again.
 */
package io.telrivo.player

import android.content.Context
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

/**
 * A DefaultTrackSelector that can re-run track selection on demand.
 */
internal class ReselectingTrackSelector(context: Context) : DefaultTrackSelector(context) {
    fun triggerReselect() {
        invalidate()
    }
}

/*
 * Wraps an o1.n_2 delegate and remembers the position the delegate last asked to seek to. If the
 * next read starts elsewhere, it requests that seek again instead of calling the delegate.
 */
package io.telrivo.player;

import android.util.Log;

import java.io.IOException;

/** Jumps back when a load resumes at another position than the extractor asked for. */
public final class SeekResumingExtractor extends o1.t_2 {
    /**
     * Position of the delegate's last seek request, or -1 once it is consumed or reset.
     */
    public long resumePosition;

    public SeekResumingExtractor(o1.n_2 delegate) {
        super(delegate);
    }

    @Override
    public void a(long position, long timeUs) {
        // A seek from outside makes any remembered position stale.
        resumePosition = -1;
        super.a(position, timeUs);
    }

    @Override
    public int c(o1.o_2 input, g1.o0_2 seekPosition) throws IOException {
        final long resume = resumePosition;
        if (resume != -1 && input.getPosition() != resume) {
            Log.w("ExoVideoView",
                    "[seek] load resumed at " + input.getPosition() + ", extractor wants "
                            + resume + ": jumping back");
            seekPosition.a_3 = resume;
            // 1 asks the loader to seek to seekPosition.
            return 1;
        }
        // Cleared before delegating, so a position is remembered only when this call returns 1.
        resumePosition = -1;

        final int result = super.c(input, seekPosition);
        if (result == 1) resumePosition = seekPosition.a_3;
        return result;
    }
}

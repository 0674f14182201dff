/*
 * Forwards an extractor output while recording the seek map's duration and wrapping each type-3
 * track in a SubtitleCueSink. It keeps those sinks in tracks so TrackingExtractor can reset or
 * flush them.
 */
package io.telrivo.player;

import java.util.ArrayList;

public final class SubtitleOutput extends f3.p_2 {
    public final CueTapCache owner;
    public final String streamId;
    public final ArrayList tracks;
    /**
     * Volatile, so a value written in W is visible to a reader on another thread; it stays
     * -9223372036854775807L until W runs.
     */
    public volatile long durationUs;

    public SubtitleOutput(CueTapCache owner, o1.p_2 output, String streamId) {
        super(output);
        u5.i_2.e(output, "output");
        this.owner = owner;
        this.streamId = streamId;
        this.tracks = new ArrayList();
        this.durationUs = -9223372036854775807L;
    }

    @Override
    public final void W(o1.c0_2 seekMap) {
        u5.i_2.e(seekMap, "seekMap");
        this.durationUs = seekMap.g();
        super.W(seekMap);
    }

    @Override
    public final o1.j0_2 p0(int id, int type) {
        // The delegate track is created for every type, so tracks other than type 3 pass through
        // untouched.
        o1.j0_2 delegateOutput = ((o1.p_2) this.o).p0(id, type);
        u5.i_2.d(delegateOutput, "track(...)");
        if (type != 3) {
            return delegateOutput;
        }
        SubtitleCueSink sink = new SubtitleCueSink(this.owner, delegateOutput, this.streamId);
        this.tracks.add(sink);
        return sink;
    }
}

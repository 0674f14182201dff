/*
 * Wraps another extractor (o1.n_2) and taps what it emits, in one of three modes fixed by the
 * constructor: 0 for a MediaCache, 1 for an HdrCapabilityChecker and 2 for a CueTapCache. f swaps
 * the extractor output for a capturing wrapper before passing it on. a resets the per-track state
 * held in state, then forwards the call. c forwards reads and, in mode 2, flushes pending cues
 * once a read returns -1. In mode 2, state stays null until f runs, so a and c see no tracks
 * before then.
 */
package io.telrivo.player;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Forwarding extractor that wraps the extractor output to tap its tracks; the mode selects the
 * kind of tap (cache sinks, Dolby Vision RPU tracking or subtitle cues).
 */
public final class TrackingExtractor extends o1.t_2 {
    public final int mode;
    public final Object owner;
    public final String streamId;
    public Object state;

    /**
     * Mode 2 leaves state null; f later stores the SubtitleOutput there.
     */
    public TrackingExtractor(
            CueTapCache cacheKey, o1.n_2 delegate, String streamId) {
        super(delegate);
        this.mode = 2;
        u5.i_2.e(delegate, "delegate");
        this.owner = cacheKey;
        this.streamId = streamId;
    }

    public TrackingExtractor(
            MediaCache cache, o1.n_2 delegate, String streamId) {
        super(delegate);
        this.mode = 0;
        this.owner = cache;
        this.streamId = streamId;
        this.state = new ArrayList();
    }

    public TrackingExtractor(
            HdrCapabilityChecker cacheKey, o1.n_2 delegate, String streamId) {
        super(delegate);
        this.mode = 1;
        u5.i_2.e(delegate, "delegate");
        this.owner = cacheKey;
        this.streamId = streamId;
        this.state = new ArrayList();
    }

    @Override
    public final void f(o1.p_2 output) {
        switch (this.mode) {
            case 0:
                u5.i_2.e(output, "output");
                super.f(new TrackCapturingOutput(this, output));
                return;
            case 1:
                u5.i_2.e(output, "output");
                super.f(new DolbyVisionCapturingOutput(this, output));
                return;
            default:
                u5.i_2.e(output, "output");
                SubtitleOutput capturing = new SubtitleOutput((CueTapCache) this.owner, output, this.streamId);
                // Kept in state so that a and c can reach the cue sinks this output creates.
                this.state = capturing;
                super.f(capturing);
                return;
        }
    }

    @Override
    public final void a(long position, long timeUs) {
        switch (this.mode) {
            case 0: {
                // For each tapped sink, the byte counter and overflow flag go back to their
                // initial values, and the cache entry for its track and stream key is emptied.
                Iterator it = ((ArrayList) this.state).iterator();
                u5.i_2.d(it, "iterator(...)");
                while (it.hasNext()) {
                    Object next = it.next();
                    u5.i_2.d(next, "next(...)");
                    AudioTapSink sink = (AudioTapSink) next;
                    sink.bufferedBytes = 0;
                    sink.overflowed = false;
                    MediaCache cache = sink.owner;
                    String key = sink.streamKey;
                    int track = sink.trackIndex;
                    // The cache lock guards both the per-source entry and totalBytes, so the
                    // lookup, the clear and the total update happen as one step. A missing entry
                    // moves on to the next sink.
                    synchronized (cache.cacheLock) {
                        Object lru = cache.cachesByKey.get(new TrackKey(track, key));
                        if (lru == null) {
                            continue;
                        }
                        SourceState state = (SourceState) lru;
                        long prevTotal = cache.totalBytes;
                        long sourceBytes = state.bytes;
                        state.pending.clear();
                        state.bytes = 0L;
                        long newTotal = prevTotal - sourceBytes;
                        // Clamps at zero in case the total had already fallen below this source's
                        // share: a total of 500 minus a source of 800 yields 0 rather than -300.
                        if (newTotal < 0) {
                            newTotal = 0;
                        }
                        cache.totalBytes = newTotal;
                    }
                }
                // The wrapped extractor sees the call only after every tap has been reset.
                super.a(position, timeUs);
                return;
            }
            case 1: {
                Iterator it = ((ArrayList) this.state).iterator();
                u5.i_2.d(it, "iterator(...)");
                while (it.hasNext()) {
                    Object next = it.next();
                    u5.i_2.d(next, "next(...)");
                    DolbyVisionTrackOutput output = (DolbyVisionTrackOutput) next;
                    // Resets the output's byte count; an output without an RPU timeline stops
                    // there.
                    output.bufferedBytes = 0;
                    RpuTimelineCache tl = output.rpuParser;
                    if (tl == null) {
                        continue;
                    }
                    DolbyRpuParser parser = tl.parser;
                    List[] slots = parser.vdrSlots;
                    k5.c_2.c0(slots, 0, slots.length);
                    // Drops the active and last RPU, so parsing after the reposition starts
                    // without earlier RPU context.
                    parser.activeDm = null;
                    parser.lastRpu = null;
                    HdrCapabilityChecker host = output.host;
                    j3.a_2.r(host.config, "ExoVideoView", 'i', "[DV] extractor seek: RPU history reset (" + tl.rpuCount + "/" + tl.packetCount + " so far, " + tl.parser.parseErrors + " unusable, " + tl.parser.trailerCount + " with trailing bytes)", null);
                }
                super.a(position, timeUs);
                return;
            }
            default: {
                SubtitleOutput capturing = (SubtitleOutput) this.state;
                if (capturing != null) {
                    Iterator texts = capturing.tracks.iterator();
                    u5.i_2.d(texts, "iterator(...)");
                    while (texts.hasNext()) {
                        Object next = texts.next();
                        u5.i_2.d(next, "next(...)");
                        SubtitleCueSink sink = (SubtitleCueSink) next;
                        // Discard any cue still pending across the seek.
                        sink.pendingCueStartUs = -9223372036854775807L;
                        sink.pendingCueTexts.clear();
                    }
                }
                super.a(position, timeUs);
                return;
            }
        }
    }

    @Override
    public int c(o1.o_2 input, g1.o0_2 seekPosition) throws IOException {
        switch (this.mode) {
            case 2:
                u5.i_2.e(input, "input");
                u5.i_2.e(seekPosition, "seekPosition");
                int result = a.c(input, seekPosition);
                // Only a read result of -1 triggers the flush; any other result is returned
                // untouched.
                if (result == -1) {
                    SubtitleOutput thisOutput = (SubtitleOutput) this.state;
                    if (thisOutput != null) {
                        long durationUs = thisOutput.durationUs;
                        Iterator tracks = thisOutput.tracks.iterator();
                        u5.i_2.d(tracks, "iterator(...)");
                        while (tracks.hasNext()) {
                            Object next = tracks.next();
                            u5.i_2.d(next, "next(...)");
                            SubtitleCueSink track = (SubtitleCueSink) next;
                            ArrayList pendingTexts = track.pendingCueTexts;
                            String trackId = track.trackId;
                            // Tracks without a trackId are skipped and keep their pending state.
                            if (trackId != null) {
                                // A track becomes cues only if isQuickTimeTx3g is set, a start
                                // time is pending (not the -9223372036854775807L marker) and at
                                // least one text is waiting. Every other track just drops what it
                                // holds.
                                if (!track.isQuickTimeTx3g || track.pendingCueStartUs == -9223372036854775807L || pendingTexts.isEmpty()) {
                                    track.pendingCueStartUs = -9223372036854775807L;
                                    track.pendingCueTexts.clear();
                                } else {
                                    long startUs = track.pendingCueStartUs;
                                    // With startUs 10,000,000 and durationUs 100,000,000, the end
                                    // would be 100,000,000, but the 60-second cap below cuts it to
                                    // 70,000,000. With the duration unset, the end is 5 seconds
                                    // after the start, at 15,000,000.
                                    long duration = durationUs != -9223372036854775807L && durationUs > startUs ? durationUs : startUs + 5_000_000L;
                                    long endUs = Math.min(duration, startUs + 60_000_000L);
                                    Iterator subtitleStartUs = pendingTexts.iterator();
                                    u5.i_2.d(subtitleStartUs, "iterator(...)");
                                    while (subtitleStartUs.hasNext()) {
                                        Object text = subtitleStartUs.next();
                                        u5.i_2.d(text, "next(...)");
                                        // Every pending text becomes its own TimedCue, and all of
                                        // them share the same start and end.
                                        CueTapCache.addCue(track.cache, track.cacheKey, trackId, new TimedCue(startUs, endUs, (String) text));
                                    }
                                    // Reset after the flush, so a later -1 result cannot add the
                                    // same cues twice.
                                    track.pendingCueStartUs = -9223372036854775807L;
                                    track.pendingCueTexts.clear();
                                }
                            }
                        }
                    }
                }
                return result;
            default:
                // Modes 0 and 1 read straight through the superclass.
                return super.c(input, seekPosition);
        }
    }
}

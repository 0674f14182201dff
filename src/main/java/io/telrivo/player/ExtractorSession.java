/*
 * Finds an extractor for a cached media stream and then pulls samples through it. open tries each
 * candidate from byte 0 and keeps the first whose sniff call succeeds. It then calls read until track
 * formats are known. readSample drains pendingSamples before calling read again, and seek moves both
 * the extractor and the reader. This class never sets formatKnown or seekMap, and never adds to
 * trackStates or pendingSamples itself, so open's loop relies on them changing while read runs. open
 * starts with reset, so opening again releases the previous extractor.
 */
package io.telrivo.player;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class ExtractorSession {
    public static final ExtractorsProvider extractorsProvider = new ExtractorsProvider();
    public static final byte[] emptyBytes = new byte[0];

    public final kotlin.jvm.functions.Function1 extractorsFactory;
    /**
     * Shared by every read call; after read returns 1, its position is read as the byte position to continue
     * from, with negatives treated as 0.
     */
    public final androidx.media3.extractor.PositionHolder positionHolder;
    public androidx.media3.extractor.Extractor extractor;
    public androidx.media3.extractor.DefaultExtractorInput extractorInput;
    public boolean formatKnown;
    public androidx.media3.extractor.SeekMap seekMap;
    /**
     * True only while open's header-read loop runs; the catch in open and reset both clear it.
     */
    public boolean loading;
    public boolean endOfInput;
    public PacketSink output;
    public final ArrayList trackStates;
    public final kotlin.collections.ArrayDeque pendingSamples;
    /**
     * Starts at -1 and reset restores -1; readSample passes on only pending samples whose
     * trackIndex equals it.
     */
    public int seekTrack;

    public ExtractorSession() {
        this.extractorsFactory = (kotlin.jvm.functions.Function1<String, androidx.media3.extractor.Extractor[]>) extractorsProvider::defaultExtractors;
        this.positionHolder = new androidx.media3.extractor.PositionHolder();
        this.trackStates = new ArrayList();
        this.pendingSamples = new kotlin.collections.ArrayDeque();
        this.seekTrack = -1;
    }

    public final OpenResult open(CachedReader reader, String sourceId) throws IOException {
        CachedMediaSource source = (CachedMediaSource) reader.source;
        reset();
        // Cleared in the finally block, so probing is true only for the length of this call,
        // whether it returns or throws.
        reader.probing = true;
        reader.seek(0L);
        androidx.media3.extractor.Extractor[] extractors = (androidx.media3.extractor.Extractor[]) this.extractorsFactory.invoke(sourceId);
        try {
            androidx.media3.extractor.Extractor selected = null;
            androidx.media3.extractor.DefaultExtractorInput selectedInput = null;
            for (androidx.media3.extractor.Extractor candidate : extractors) {
                // Each candidate sniffs from byte 0 with its own input over the whole source
                // length, so bytes one candidate consumed do not shift the next.
                reader.seek(0L);
                androidx.media3.extractor.DefaultExtractorInput candidateInput = new androidx.media3.extractor.DefaultExtractorInput(reader, 0L, source.getLength());
                boolean sniffed = false;
                try {
                    sniffed = candidate.sniff(candidateInput);
                } catch (EOFException e) {
                    // Too little data to sniff counts as no match.
                }
                if (sniffed) {
                    candidateInput.resetPeekPosition();
                    selected = candidate;
                    selectedInput = candidateInput;
                    break;
                }
            }
            // Every candidate but the chosen one is released, and a release failure goes to ResultKt.createFailure
            // without stopping the loop. If none matched, all are released before null is
            // returned.
            for (androidx.media3.extractor.Extractor candidate : extractors) {
                if (candidate == selected) {
                    continue;
                }
                try {
                    candidate.release();
                } catch (Throwable e) {
                    kotlin.ResultKt.createFailure(e);
                }
            }
            if (selected == null || selectedInput == null) {
                return null;
            }
            this.extractor = selected;
            this.extractorInput = selectedInput;
            this.formatKnown = false;
            this.seekMap = null;
            this.endOfInput = false;
            this.pendingSamples.clear();
            this.trackStates.clear();
            // The extractor is handed an object built from this session and sourceId; the loop
            // below reads the results back from the session's fields.
            selected.init(new SessionExtractorOutput(this, sourceId));
            this.loading = true;
            // Read until the tracks are described, with a cap on the number of reads.
            int reads = 0;
            while (reads < 512) {
                boolean anyFormat = false;
                for (int index = 0; index < this.trackStates.size(); index++) {
                    if (((TrackState) this.trackStates.get(index)).format != null) {
                        anyFormat = true;
                        break;
                    }
                }
                boolean allFormats = false;
                if (!this.trackStates.isEmpty()) {
                    allFormats = true;
                    for (int index = 0; index < this.trackStates.size(); index++) {
                        if (((TrackState) this.trackStates.get(index)).format == null) {
                            allFormats = false;
                            break;
                        }
                    }
                }
                // Stops early when every track has a format and a seek map exists, or when one
                // track has a format and pendingSamples.size() has reached 4. For example, two tracks,
                // one format, no seek map and 4 queued samples meet the second test.
                boolean ready = this.formatKnown;
                if (ready && allFormats && this.seekMap != null) {
                    break;
                }
                if (ready && anyFormat && this.pendingSamples.size() >= 4) {
                    break;
                }
                androidx.media3.extractor.DefaultExtractorInput currentInput = this.extractorInput;
                if (currentInput == null) {
                    break;
                }
                // Each call counts toward the 512 cap. A result of -1 ends the input, 1 asks for a
                // reposition, and any other value loops.
                int readResult = selected.read(currentInput, this.positionHolder);
                reads++;
                if (readResult == androidx.media3.extractor.Extractor.RESULT_END_OF_INPUT) {
                    this.endOfInput = true;
                    break;
                }
                if (readResult != androidx.media3.extractor.Extractor.RESULT_SEEK) {
                    continue;
                }
                long seekPosition = this.positionHolder.position;
                if (seekPosition < 0L) {
                    seekPosition = 0L;
                }
                // Position 0 skips this test; a later target the reader cannot serve is accepted
                // only if the cache reports bytes there.
                if (seekPosition > 0L && !reader.isReadable(seekPosition)) {
                    long cachedLength;
                    if (seekPosition < 0L) {
                        cachedLength = 0L;
                    } else {
                        Object cached;
                        try {
                            androidx.media3.datasource.cache.Cache cache = source.cache;
                            String key = source.key;
                            // Asks about a 4096-byte window at the target; negative answers and
                            // failures both become 0.
                            long length = ((androidx.media3.datasource.cache.SimpleCache) cache).getCachedBytes(key, seekPosition, 4096L);
                            if (length < 0L) {
                                length = 0L;
                            }
                            cached = length;
                        } catch (Throwable e) {
                            cached = kotlin.ResultKt.createFailure(e);
                        }
                        if (cached instanceof kotlin.Result.Failure) {
                            cached = 0L;
                        }
                        cachedLength = ((Number) cached).longValue();
                    }
                    // The throw reaches the outer catch, which resets the session and rethrows.
                    if (cachedLength <= 0L) {
                        throw new ReadException("Header probe seek target (" + seekPosition
                                + ") is outside local read-only cache");
                    }
                }
                reader.seek(seekPosition);
                this.extractorInput = new androidx.media3.extractor.DefaultExtractorInput(reader, seekPosition, source.getLength());
            }
            this.loading = false;
            ArrayList tracks = new ArrayList();
            for (int index = 0; index < this.trackStates.size(); index++) {
                TrackState trackState = (TrackState) this.trackStates.get(index);
                androidx.media3.common.Format format = trackState.format;
                if (format != null) {
                    // Only tracks that received a format become results, with the track id taken
                    // from the format's id field.
                    tracks.add(new AudioTrackInfo(sourceId, format.id, trackState.trackOrdinal, format));
                }
            }
            // No described track resets the session, releasing the selected extractor, and returns
            // null.
            if (tracks.isEmpty()) {
                reset();
                return null;
            }
            return new OpenResult(tracks, this.seekMap);
        } catch (Throwable error) {
            this.loading = false;
            // Once an extractor is chosen the other candidates have already been released above,
            // so they are released here only when the error came before the choice; reset releases
            // the chosen one. The original throwable is rethrown unchanged.
            if (this.extractor == null) {
                for (androidx.media3.extractor.Extractor candidate : extractors) {
                    try {
                        candidate.release();
                    } catch (Throwable e) {
                        kotlin.ResultKt.createFailure(e);
                    }
                }
            }
            reset();
            throw sneakyThrow(error);
        } finally {
            reader.probing = false;
        }
    }

    public final ReadStatus readSample(CachedReader reader, PacketSink output) throws IOException {
        // Queued samples for other tracks are discarded; the first one matching seekTrack is
        // written, and the extractor is not called.
        while (!this.pendingSamples.isEmpty()) {
            SessionSample pending = (SessionSample) this.pendingSamples.removeFirst();
            if (pending.trackIndex == this.seekTrack) {
                output.onSample(pending.format, pending.timeUs, pending.flags, pending.packet);
                return ReadStatus.CONTINUE;
            }
        }
        if (this.endOfInput) {
            return ReadStatus.END_OF_INPUT;
        }
        androidx.media3.extractor.Extractor extractorSnapshot = this.extractor;
        if (extractorSnapshot == null) {
            return ReadStatus.END_OF_INPUT;
        }
        androidx.media3.extractor.DefaultExtractorInput inputSnapshot = this.extractorInput;
        if (inputSnapshot == null) {
            return ReadStatus.END_OF_INPUT;
        }
        try {
            this.output = output;
            int extractResult = extractorSnapshot.read(inputSnapshot, this.positionHolder);
            // Results 0 and 1 return CONTINUE, and for 1 the reader and input first move to the
            // target. Any other result, -1 included, returns END_OF_INPUT without setting
            // endOfInput.
            if (extractResult != androidx.media3.extractor.Extractor.RESULT_CONTINUE) {
                if (extractResult == androidx.media3.extractor.Extractor.RESULT_SEEK) {
                    long seekPosition = this.positionHolder.position;
                    if (seekPosition < 0L) {
                        seekPosition = 0L;
                    }
                    reader.seek(seekPosition);
                    this.extractorInput = new androidx.media3.extractor.DefaultExtractorInput(reader, seekPosition, ((CachedMediaSource) reader.source).getLength());
                } else {
                    return ReadStatus.END_OF_INPUT;
                }
            }
            return ReadStatus.CONTINUE;
        } finally {
            this.output = null;
        }
    }

    public final void reset() {
        // State is cleared before release is called, so a release failure, which goes to ResultKt.createFailure, still
        // leaves the session empty.
        androidx.media3.extractor.Extractor releasedExtractor = this.extractor;
        this.extractor = null;
        this.extractorInput = null;
        this.formatKnown = false;
        this.seekMap = null;
        this.seekTrack = -1;
        this.loading = false;
        this.endOfInput = false;
        this.output = null;
        this.pendingSamples.clear();
        this.trackStates.clear();
        if (releasedExtractor != null) {
            try {
                releasedExtractor.release();
            } catch (Throwable e) {
                kotlin.ResultKt.createFailure(e);
            }
        }
    }

    public final void seek(CachedReader reader, long seekPosition, long outputOffset) {
        androidx.media3.extractor.Extractor currentExtractor = this.extractor;
        if (currentExtractor == null) {
            return;
        }
        long target = seekPosition < 0L ? 0L : seekPosition;
        // Queued samples and the end flag belong to the old position, and each track's read count
        // and background flag start over.
        this.pendingSamples.clear();
        this.endOfInput = false;
        Iterator iterator = this.trackStates.iterator();
        while (iterator.hasNext()) {
            TrackState trackState = (TrackState) iterator.next();
            trackState.readSampleCount = 0;
            trackState.pendingBackgroundMode = false;
        }
        // The extractor learns the target and outputOffset before the reader moves; a new input at
        // the target then replaces the old one.
        currentExtractor.seek(target, outputOffset);
        reader.seek(target);
        this.extractorInput = new androidx.media3.extractor.DefaultExtractorInput(reader, target, ((CachedMediaSource) reader.source).getLength());
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the throwable leaves as-is even when checked; the return type
        // lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}

/*
 * The ExtractorOutput ExtractorSession hands to its extractor. track adds a TrackState to the
 * session (one per track id) and returns an output that records the track's format there;
 * seekMap and endTracks set the session's seekMap and formatKnown. Sample bytes are collected
 * until their metadata arrives; the sample then goes straight to the session's PacketSink when
 * one is set and the track is the session's seekTrack, and otherwise joins pendingSamples.
 */
package io.telrivo.player;

import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public final class SessionExtractorOutput implements ExtractorOutput {
    public final ExtractorSession session;
    public final String sourceId;
    private final HashMap<Integer, SessionTrackOutput> tracksById = new HashMap<>();

    public SessionExtractorOutput(ExtractorSession session, String sourceId) {
        this.session = session;
        this.sourceId = sourceId;
    }

    @Override
    public TrackOutput track(int id, int type) {
        SessionTrackOutput output = tracksById.get(id);
        if (output == null) {
            TrackState state = new TrackState(session.trackStates.size());
            session.trackStates.add(state);
            output = new SessionTrackOutput(session, state);
            tracksById.put(id, output);
        }
        return output;
    }

    @Override
    public void endTracks() {
        session.formatKnown = true;
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        session.seekMap = seekMap;
    }

    public static final class SessionTrackOutput implements TrackOutput {
        public final ExtractorSession session;
        public final TrackState state;
        private byte[] buffer = ExtractorSession.emptyBytes;
        private int bufferedBytes;

        public SessionTrackOutput(ExtractorSession session, TrackState state) {
            this.session = session;
            this.state = state;
        }

        @Override
        public void format(Format format) {
            state.format = format;
        }

        /** Appends up to length bytes read from input to the sample being collected. */
        public int sampleData(DataReader input, int length, boolean allowEndOfInput) throws IOException {
            if (buffer.length < bufferedBytes + length) {
                buffer = Arrays.copyOf(buffer, Math.max(bufferedBytes + length, buffer.length * 2));
            }
            int read = input.read(buffer, bufferedBytes, length);
            if (read == -1) {
                if (allowEndOfInput) {
                    return -1;
                }
                throw new EOFException();
            }
            bufferedBytes += read;
            return read;
        }

        /**
         * Ends a sample: its size bytes end offset bytes before the collected end, and the bytes
         * after it stay collected for the next sample.
         */
        public void sampleMetadata(long timeUs, int flags, int size, int offset) {
            int start = bufferedBytes - offset - size;
            Format format = state.format;
            if (start >= 0 && size > 0 && format != null) {
                SessionSample sample = new SessionSample(state.trackOrdinal, format, timeUs, flags,
                        Arrays.copyOfRange(buffer, start, start + size));
                state.readSampleCount++;
                PacketSink output = session.output;
                if (output != null && sample.trackIndex == session.seekTrack) {
                    output.onSample(sample.format, sample.timeUs, sample.flags, sample.packet);
                } else {
                    session.pendingSamples.addLast(sample);
                }
            }
            int retained = Math.max(0, Math.min(offset, bufferedBytes));
            System.arraycopy(buffer, bufferedBytes - retained, buffer, 0, retained);
            bufferedBytes = retained;
        }
    }
}

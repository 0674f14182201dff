/*
 * Sits between an extractor and its output. Every track request is forwarded to the wrapped
 * output. Video tracks (type 2) come back wrapped in a Dolby Vision track output, which is also
 * appended to the session's state list so the session can reach every video track it created.
 */
package io.telrivo.player;

import java.util.ArrayList;
import u5.Intrinsics;

/**
 * Forwards tracks to the wrapped output and wraps video tracks so the session can follow them.
 */
public final class TrackCapturingOutput2 extends f3.p_2 {
	public final TrackingExtractor session;

	public TrackCapturingOutput2(TrackingExtractor session, o1.ExtractorOutput output) {
		super(output);
		Intrinsics.e(output, "output");
		this.session = session;
	}

	@Override
	public final o1.TrackOutput track(int id, int type) {
		o1.ExtractorOutput output = (o1.ExtractorOutput) this.o;
		o1.TrackOutput rawTrack = output.track(id, type);
		Intrinsics.d(rawTrack, "track(...)");
		if (type != 2) {
			return rawTrack;
		}
		TrackingExtractor trackingExtractor = this.session;
		DolbyVisionTrackOutput dolbyVisionTrackOutput = new DolbyVisionTrackOutput((HdrCapabilityChecker) trackingExtractor.owner, rawTrack, trackingExtractor.streamId);
		((ArrayList) trackingExtractor.state).add(dolbyVisionTrackOutput);
		return dolbyVisionTrackOutput;
	}
}

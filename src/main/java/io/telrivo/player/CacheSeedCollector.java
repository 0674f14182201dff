/*
 * Receives a seed list of packets and queues it on the audio bypass as one segment, tagged with
 * the epoch and the request's session id. Empty lists are ignored, so an empty segment is
 * never queued.
 */
package io.telrivo.player;

import kotlin.Unit;
import java.util.List;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class CacheSeedCollector implements Function1 {
	public final long epoch;
	public final AudioBypass session;
	public final AudioBypassStartRequest entry;

	public CacheSeedCollector(AudioBypass session, long epoch, AudioBypassStartRequest entry) {
		this.session = session;
		this.epoch = epoch;
		this.entry = entry;
	}

	@Override
	public final Object invoke(Object seed) {
		List list = (List) seed;
		Intrinsics.checkNotNullParameter(list, "seed");
		if (!list.isEmpty()) {
			session.queue.offer(new PacketSegment(epoch, entry.sessionId, list));
		}

		return Unit.INSTANCE;
	}
}

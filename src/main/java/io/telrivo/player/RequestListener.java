/*
 * Turns a media read request into a preview session on the controller, or answers its callback at
 * once with null when the controller is suspended or paused, or has seen at least three broken
 * sessions. When no capture is running, the request starts a session right away. While one is
 * running, the request waits in the controller's single pending slot, so only the latest request
 * is kept.
 */
package io.telrivo.player;

import android.net.Uri;
import androidx.media3.datasource.cache.SimpleCache;
import kotlin.Unit;
import t5.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class RequestListener implements Function1 {
	public final PreviewController controller;
	public final Uri uri;
	public final String cacheKey;
	public final long offset;
	public final long length;
	public final int flags;
	public final SimpleCache cacheIndex;
	public final o1.c0_2 seekMap;
	public final s0.h_2 dataSourceFactory;

	public RequestListener(
			PreviewController controller,
			Uri uri,
			String cacheKey,
			long offset,
			long length,
			int flags,
			SimpleCache cacheIndex,
			o1.c0_2 seekMap,
			s0.h_2 dataSourceFactory) {
		this.controller = controller;
		this.uri = uri;
		this.cacheKey = cacheKey;
		this.offset = offset;
		this.length = length;
		this.flags = flags;
		this.cacheIndex = cacheIndex;
		this.seekMap = seekMap;
		this.dataSourceFactory = dataSourceFactory;
	}

	@Override
	public final Object invoke(Object cb) {
		Function1 cb_ = (Function1) cb;
		Intrinsics.e(cb_, "cb");
		PreviewController controller = this.controller;

		// Once three or more sessions have broken, every later request is answered with null at
		// once instead of being started or queued.
		if (controller.suspended || controller.paused || controller.brokenSessionCount >= 3) {
			cb_.invoke(null);
			return Unit.INSTANCE;
		}
		MediaRequest req = new MediaRequest(uri, cacheKey, offset, length, flags, false, cacheIndex, seekMap, dataSourceFactory, cb_);
		if (!controller.capturing) {
			controller.startSession(req);
			return Unit.INSTANCE;
		}
		// A newer request replaces the pending one, whose callback is answered with null.
		MediaRequest pending = controller.pendingSession;
		if (pending != null) {
			Function1 reply = pending.reply;
			if (reply != null)
				reply.invoke(null);
		}
		controller.pendingSession = req;
		return Unit.INSTANCE;
	}
}

/*
 * Logs, under the loader's tag, why no preview frame is available for a target time. The message
 * gives the nearest keyframe's time and byte offset, and how much data is not yet cached.
 */
package io.telrivo.player;

import android.util.Log;
import j5.Unit;
import t5.Function0;

public final class FailureHandler implements Function0 {
	public final long targetMs;
	public final PreviewController loader;
	public final long uncachedBytes;
	public final o1.d0_2 keyframe;

	public FailureHandler(PreviewController loader, long targetMs, o1.d0_2 keyframe, long uncachedBytes) {
		this.loader = loader;
		this.targetMs = targetMs;
		this.keyframe = keyframe;
		this.uncachedBytes = uncachedBytes;
	}

	@Override
	public final Object invoke() {
		String c = loader.tag;
		o1.d0_2 keyframe = this.keyframe;
		// Integer division drops remainders. For example, a keyframe at 5,000,000 and 3,000 bytes
		// logs as 5000 ms and 2 KB.
		long keyframeMs = keyframe.a / 1000;
		long keyframeBytes = keyframe.b;
		long kilobyte = 1024;
		long keyframeKb = keyframeBytes / kilobyte;
		long uncachedKb = uncachedBytes / kilobyte;
		StringBuilder builder = unnamed.Strings.newBuilder("[PREVIEW] ", targetMs, "ms: none — keyframe ");
		builder.append(keyframeMs);
		unnamed.Strings.appendTriple(builder, "ms @", keyframeKb, "KB +");
		Log.i(c, builder.append(uncachedKb).append("KB not cached").toString());
		return Unit.INSTANCE;
	}
}

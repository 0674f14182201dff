/*
 * Adapts a one-argument callback to the view's seek handler: the received long is passed on
 * together with the position fixed at construction.
 */
package io.telrivo.player;

import t5.Function1;

public final class ViewSeekCallback implements Function1 {
	public final ExoVideoPlatformView view;
	public final long position;

	public ViewSeekCallback(ExoVideoPlatformView view, long position) {
		this.view = view;
		this.position = position;
	}

	@Override
	public final Object invoke(Object value) {
		long longValue = (Long) value;
		return ExoVideoPlatformView.handleSeekPosition(this.view, position, longValue);
	}
}

/*
 * Layout listener that forwards each change to one of three static handlers on
 * ExoVideoPlatformView, chosen by mode: 0 goes to onLayoutChange, 1 to onSubtitleLayoutChange and
 * any other value to onContentFrameChange. Each handler receives the owning view, the changed view
 * and all eight new and old bounds in the listener's order.
 */
package io.telrivo.player;

public final class LayoutChangeAdapter implements android.view.View.OnLayoutChangeListener {
    public final int mode;
    public final io.telrivo.player.ExoVideoPlatformView view;

    public LayoutChangeAdapter(io.telrivo.player.ExoVideoPlatformView view, int mode) {
        super();
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void onLayoutChange(android.view.View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.mode) {
            case 0:
                io.telrivo.player.ExoVideoPlatformView.onLayoutChange(this.view, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                break;
            case 1:
                io.telrivo.player.ExoVideoPlatformView.onSubtitleLayoutChange(this.view, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                break;
            default:
                io.telrivo.player.ExoVideoPlatformView.onContentFrameChange(this.view, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                break;
        }
    }
}

/*
 * Supplies the value for s() from an ExoVideoPlatformView: mode 0 returns its deferred precache
 * cache and any other mode its precache handle, both through static accessors on the view class.
 */
package io.telrivo.player;

public final class ViewSourceProvider implements s0.h_2, io.telrivo.player.LogSink {
    public final int mode;
    public final io.telrivo.player.ExoVideoPlatformView view;

    public ViewSourceProvider(io.telrivo.player.ExoVideoPlatformView view, int mode) {
        super();
        this.mode = mode;
        this.view = view;
    }

    @Override
    public s0.i_2 s() {
        switch (this.mode) {
            case 0:
                return io.telrivo.player.ExoVideoPlatformView.getDeferredPrecacheCache(this.view);
            default:
                return io.telrivo.player.ExoVideoPlatformView.precacheHandle(this.view);
        }
    }
}

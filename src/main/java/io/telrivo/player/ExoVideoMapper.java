/*
 * Routes a byte array to the view: selector 0 calls ExoVideoPlatformView.previewFrame2, any other
 * value calls deliverFrame, and b returns that call's result.
 */
package io.telrivo.player;

public final class ExoVideoMapper implements t5.l {
    public final int selector;
    public final a5.s_2 view;

    public ExoVideoMapper(int selector, a5.s_2 view) {
        this.selector = selector;
        this.view = view;
    }

    @Override
    public final Object b(Object raw) {
        switch (this.selector) {
            case 0:
                return ExoVideoPlatformView.previewFrame2(this.view, (byte[]) raw);
            default:
                return ExoVideoPlatformView.deliverFrame(this.view, (byte[]) raw);
        }
    }
}

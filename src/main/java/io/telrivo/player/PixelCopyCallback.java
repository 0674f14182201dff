/*
 * Adapts a PixelCopy completion into a call to ExoVideoPlatformView.onPixelCopyResult, carrying
 * the view, target bitmap and result callback captured at request time along with the copy status
 * code.
 */
package io.telrivo.player;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import messaging.ResultCallback;

public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {
    public final ExoVideoPlatformView view;
    public final Bitmap bitmap;
    public final ResultCallback callback;

    public PixelCopyCallback(Bitmap bitmap, ExoVideoPlatformView exoVideoPlatformView, ResultCallback callback) {
        this.view = exoVideoPlatformView;
        this.bitmap = bitmap;
        this.callback = callback;
    }

    @Override
    public final void onPixelCopyFinished(int copyResult) {
        ExoVideoPlatformView.onPixelCopyResult(this.view, this.bitmap, this.callback, copyResult);
    }
}

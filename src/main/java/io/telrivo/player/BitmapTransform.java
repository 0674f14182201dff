/*
 * Passes a Bitmap, together with the alpha flag, target width and scale fixed at construction, to
 * ExoVideoPlatformView.encodeFrame and returns its result.
 */
package io.telrivo.player;

import android.graphics.Bitmap;

public final class BitmapTransform implements t5.l {
    public final boolean useAlpha;
    public final int targetWidth;
    public final float scale;

    public BitmapTransform(boolean useAlpha, int targetWidth, float scale) {
        this.useAlpha = useAlpha;
        this.targetWidth = targetWidth;
        this.scale = scale;
    }

    @Override
    public final Object b(Object preTransform) {
        // An argument that is not a Bitmap fails at the cast.
        return ExoVideoPlatformView.encodeFrame(this.useAlpha, this.targetWidth, this.scale, (Bitmap) preTransform);
    }
}

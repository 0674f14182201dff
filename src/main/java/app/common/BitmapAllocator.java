/*
 * Allocates the canvas bitmaps of an AssSession: invoke(width, height) returns a new ARGB_8888
 * bitmap of that size. The variant is the id the session builds it with.
 */
package app.common;

import android.graphics.Bitmap;

import kotlin.jvm.functions.Function2;

public final class BitmapAllocator implements Function2 {
    public final int variant;

    public BitmapAllocator(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object width, Object height) {
        return Bitmap.createBitmap(((Number) width).intValue(), ((Number) height).intValue(), Bitmap.Config.ARGB_8888);
    }
}

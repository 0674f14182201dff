/*
 * Releases a canvas bitmap an AssSession no longer draws into: invoke(bitmap) recycles it. The
 * variant is the id the session builds it with.
 */
package app.common;

import android.graphics.Bitmap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BitmapRecycler implements Function1 {
    public final int variant;

    public BitmapRecycler(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object bitmap) {
        ((Bitmap) bitmap).recycle();
        return Unit.INSTANCE;
    }
}

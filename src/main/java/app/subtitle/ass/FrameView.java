/*
 * Draws the current subtitle bitmap scaled to the view's full size, and queues actions to run on
 * the next animation frame while the view is attached. On detach, queued actions run at once so
 * none are left pending. The view takes no focus, clicks or accessibility role, so it only shows
 * output.
 */
package app.subtitle.ass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import app.dispatch.ViewAction;

public final class FrameView extends View implements FrameSurface {
    /**
     * Drawn by onDraw when non-null and not recycled; it is assigned from outside this class.
     */
    public Bitmap bitmap;
    public boolean scheduled;

    /**
     * Flag 2 is Paint.FILTER_BITMAP_FLAG, which smooths the bitmap when it is scaled to the view
     * size.
     */
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Rect clipRect = new Rect();

    public long frameId = -1;
    public final kotlin.collections.ArrayDeque pending = new kotlin.collections.ArrayDeque();

    public FrameView(Context context) {
        super(context);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(false);
        setLongClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Without this flag the view could skip onDraw, and the bitmap would never appear.
        setWillNotDraw(false);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the flag lets the next runWhenAttached after reattach post a new callback.
        scheduled = false;
        // Queued actions run here on detach rather than staying in the queue.
        while (!pending.isEmpty()) {
            ((Runnable) pending.removeFirst()).run();
        }
    }

    /**
     * Выполняет действие сразу, если view не прикреплена к окну; иначе ставит его в очередь на следующий кадр анимации.
     */
    public final void runWhenAttached(final Runnable action) {
        if (!isAttachedToWindow()) {
            action.run();
        } else {
            pending.addLast(action);
            // The flag keeps at most one animation callback posted, however many actions are
            // queued before it runs.
            if (!scheduled) {
                scheduled = true;
                postOnAnimation(new ViewAction(11, this));
            }
        }
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        final Bitmap bitmap = this.bitmap;
        // Drawing a recycled bitmap throws, and a zero-sized view has nothing to fill, so both
        // cases are skipped.
        if (bitmap != null && !bitmap.isRecycled() &&
                getWidth() > 0 && getHeight() > 0) {
            final int w = getWidth();
            final int h = getHeight();
            clipRect.set(0, 0, w, h);
            // A null source rect takes the whole bitmap and stretches it into the view bounds.
            canvas.drawBitmap(bitmap, null, clipRect, paint);
        }
    }
}

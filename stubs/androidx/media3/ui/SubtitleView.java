/* Stand-in for Media3 SubtitleView (called members only): shows the text of the current cues, one cue a
 * line, at the bottom centre, drawn in the given caption style. */
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.media3.common.text.Cue;
import java.util.List;

public final class SubtitleView extends FrameLayout {
    private final TextView textView;

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setStyle(new CaptionStyleCompat(0xFFFFFFFF, 0xFF000000, 0, CaptionStyleCompat.EDGE_TYPE_NONE, 0xFFFFFFFF,
                null));
    }

    public void setStyle(CaptionStyleCompat style) {
        textView.setTextColor(style.foregroundColor);
        textView.setBackgroundColor(style.backgroundColor);
        setBackgroundColor(style.windowColor);
        textView.setTypeface(style.typeface != null ? style.typeface : Typeface.DEFAULT);
        if (style.edgeType == CaptionStyleCompat.EDGE_TYPE_NONE) {
            textView.setShadowLayer(0, 0, 0, 0);
        } else {
            // Every edge type but drop shadow becomes the same unshifted shadow here, whereas
            // Media3 strokes outlines and shifts raised and depressed edges.
            textView.setShadowLayer(2f, style.edgeType == CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW ? 2f : 0f,
                    style.edgeType == CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW ? 2f : 0f, style.edgeColor);
        }
    }

    /** Uses a fixed text size in the given TypedValue unit. */
    public void setFixedTextSize(int unit, float size) {
        textView.setTextSize(unit, size);
    }

    /**
     * Unlike Media3, this stub ignores each cue's position, size and alignment, and it logs every
     * call.
     */
    public void setCues(List<Cue> cues) {
        StringBuilder text = new StringBuilder();
        if (cues != null) {
            for (Cue cue : cues) {
                if (cue.text == null) {
                    continue;
                }
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(cue.text);
            }
        }
        textView.setText(text);
        textView.setVisibility(text.length() > 0 ? VISIBLE : INVISIBLE);
        android.util.Log.i("SubtitleView", "cues [" + text.toString().replace("\n", " | ") + "]");
    }
}

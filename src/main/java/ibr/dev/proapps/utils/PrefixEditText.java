/*
 * Edit field that draws the String held in its view tag as a fixed prefix in front of the typed
 * text. On the first measure pass it widens the left padding by the prefix width so input starts
 * after it. On every draw it paints the prefix at the remembered original padding. The tag must be
 * a non-null String before the first measure.
 */
package ibr.dev.proapps.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class PrefixEditText extends AppCompatEditText {

    /**
     * -1 marks "not yet computed", so the padding is widened only once and not again on each
     * re-measure.
     */
    private float mOriginalLeftPadding = -1;

    public PrefixEditText(Context context) {
        super(context);
    }

    public PrefixEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefixEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        calculatePrefix();
    }

    /**
     * Example: a prefix 30px wide with 16px compound left padding gives a new left padding of 46,
     * while the prefix itself is drawn at x=16.
     */
    private void calculatePrefix() {
        if (mOriginalLeftPadding == -1) {
            final String prefix = (String) getTag();
            final float[] widths = new float[prefix.length()];
            getPaint().getTextWidths(prefix, widths);
            float textWidth = 0;
            for (final float w : widths) {
                textWidth += w;
            }
            mOriginalLeftPadding = getCompoundPaddingLeft();
            setPadding((int)(textWidth + mOriginalLeftPadding), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final String prefix = (String) getTag();
        canvas.drawText(prefix, mOriginalLeftPadding, getLineBounds(0, null), getPaint());
    }

}

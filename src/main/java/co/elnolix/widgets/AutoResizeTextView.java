package co.elnolix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view whose text shrinks to fit its bounds. The fitting is AppCompat's uniform auto-size,
 * from the minimum given to setMinTextSize up to the text size that the layout sets.
 */
public class AutoResizeTextView extends AppCompatTextView {

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param minTextSize the smallest text size, in pixels
     */
    public void setMinTextSize(float minTextSize) {
        int min = (int) minTextSize;
        int max = Math.max((int) getTextSize(), min + 1);
        setAutoSizeTextTypeUniformWithConfiguration(min, max, 1, TypedValue.COMPLEX_UNIT_PX);
    }
}

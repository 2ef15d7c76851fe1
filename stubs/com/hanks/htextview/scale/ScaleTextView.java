// Small replacement for the HTextView library's ScaleTextView, which is not served here.
package com.hanks.htextview.scale;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose animateText shows the new text growing in from a smaller scale. It may be
 * called from any thread: the change is posted to the view's thread.
 */
public class ScaleTextView extends TextView {

    public ScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateText(CharSequence text) {
        post(() -> {
            setText(text);
            setScaleX(0.6f);
            setScaleY(0.6f);
            animate().scaleX(1f).scaleY(1f).setDuration(300).start();
        });
    }
}

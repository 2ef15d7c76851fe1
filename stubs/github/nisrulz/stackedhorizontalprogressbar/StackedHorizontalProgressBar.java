// Small replacement for the stackedhorizontalprogressbar library, which is not served here.
package github.nisrulz.stackedhorizontalprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A determinate horizontal bar (max 100 by default): the framework's horizontal style draws the
 * primary progress over the secondary one.
 */
public class StackedHorizontalProgressBar extends ProgressBar {

    public StackedHorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}

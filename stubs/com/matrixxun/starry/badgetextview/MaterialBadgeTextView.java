// Small replacement for the badgetextview library's MaterialBadgeTextView, which is not served here.
package com.matrixxun.starry.badgetextview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView drawn as a badge: white centred text on a red pill built in code.
 */
public class MaterialBadgeTextView extends TextView {

    public MaterialBadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xFFF44336);
        pill.setCornerRadius(100 * d);
        setBackground(pill);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (20 * d));
        setPadding((int) (6 * d), (int) (1 * d), (int) (6 * d), (int) (1 * d));
    }
}

// Small replacement for the PinLockView library, which is not served here.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A row of dots, one filled for each digit typed. */
public class IndicatorDots extends View {

    int pinLength = 4;
    int filled;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndicatorDots(Context context) {
        this(context, null);
    }

    /**
     * Attributes in attrs, such as dot size and spacing, are ignored here, unlike the library,
     * which reads them.
     */
    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight((int) (24 * getResources().getDisplayMetrics().density));
    }

    void updateDots(int length) {
        filled = length;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getHeight();
        float r = step / 4;
        float x = (getWidth() - step * pinLength) / 2 + step / 2;
        paint.setColor(Color.WHITE);
        for (int i = 0; i < pinLength; i++) {
            paint.setStyle(i < filled ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x + i * step, getHeight() / 2f, r, paint);
        }
    }
}

// Small replacement for the submitbuttonview library's SubmitButton, which is not served here.
package com.unstoppable.submitbuttonview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A rounded button showing its android:text. A click turns it into a spinning ring (further clicks
 * are ignored) until doResult shows a green tick or a red cross; reset brings the text back.
 */
public class SubmitButton extends View {

    public interface OnResultEndListener {
        void onResultEnd();
    }

    private static final int IDLE = 0, LOADING = 1, SUCCESS = 2, FAIL = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final CharSequence text;
    private final int color;
    private int state = IDLE;
    private OnResultEndListener onResultEndListener;

    public SubmitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This stub reads android:text and android:colorAccent, where the library reads its own
        // buttonText and buttonColor attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.colorAccent});
        CharSequence t = a.getText(0);
        text = t == null ? "" : t;
        color = a.getColor(1, 0xFF2AB6C0);
        a.recycle();
        setClickable(true);
    }

    public void setOnResultEndListener(OnResultEndListener listener) {
        onResultEndListener = listener;
    }

    @Override
    public boolean performClick() {
        if (state != IDLE) return false;
        state = LOADING;
        invalidate();
        return super.performClick();
    }

    public void doResult(boolean success) {
        state = success ? SUCCESS : FAIL;
        invalidate();
        // This stub calls the listener at once, while the library waits for its result animation
        // to end.
        if (onResultEndListener != null) onResultEndListener.onResultEnd();
    }

    public void reset() {
        state = IDLE;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2, s = getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(3 * s);
        if (state == LOADING) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFDDDDDD);
            canvas.drawCircle(w / 2, r, r - 3 * s, paint);
            paint.setColor(color);
            float start = (SystemClock.uptimeMillis() % 1000) * 0.36f;
            canvas.drawArc(new RectF(w / 2 - r + 3 * s, 3 * s, w / 2 + r - 3 * s, h - 3 * s), start, 90, false, paint);
            postInvalidateOnAnimation();
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(state == SUCCESS ? 0xFF4CAF50 : state == FAIL ? 0xFFF44336 : color);
        canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(h * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        String label = state == SUCCESS ? "\u2713" : state == FAIL ? "\u2717" : text.toString();
        canvas.drawText(label, w / 2, r - (paint.descent() + paint.ascent()) / 2, paint);
    }
}

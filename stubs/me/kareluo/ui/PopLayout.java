// Small replacement for the PopLayout library, which is not served here.
package me.kareluo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout drawn as a white speech bubble with a rounded body and an arrow at the middle of
 * one side. setSiteMode picks the side: 0 left, 1 top, 2 right, 3 bottom. The children are kept
 * clear of the arrow by padding.
 */
public class PopLayout extends FrameLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int arrow;
    private final int[] basePadding;
    private int site = 3;

    public PopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(0xFFFFFFFF);
        paint.setShadowLayer(4, 0, 1, 0x40000000);
        arrow = (int) (8 * getResources().getDisplayMetrics().density);
        basePadding = new int[]{getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom()};
        setSiteMode(site);
    }

    public void setSiteMode(int mode) {
        site = mode;
        int[] p = basePadding.clone();
        p[mode] += arrow;
        setPadding(p[0] + 4, p[1] + 4, p[2] + 4, p[3] + 4);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF body = new RectF(4, 4, getWidth() - 4, getHeight() - 4);
        float cx = body.centerX(), cy = body.centerY();
        Path path = new Path();
        if (site == 0) {
            body.left += arrow;
            path.moveTo(body.left, cy - arrow);
            path.lineTo(body.left - arrow, cy);
            path.lineTo(body.left, cy + arrow);
        } else if (site == 1) {
            body.top += arrow;
            path.moveTo(cx - arrow, body.top);
            path.lineTo(cx, body.top - arrow);
            path.lineTo(cx + arrow, body.top);
        } else if (site == 2) {
            body.right -= arrow;
            path.moveTo(body.right, cy - arrow);
            path.lineTo(body.right + arrow, cy);
            path.lineTo(body.right, cy + arrow);
        } else {
            body.bottom -= arrow;
            path.moveTo(cx - arrow, body.bottom);
            path.lineTo(cx, body.bottom + arrow);
            path.lineTo(cx + arrow, body.bottom);
        }
        path.close();
        path.addRoundRect(body, arrow, arrow, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }
}

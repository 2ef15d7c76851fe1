/*
 * Draws a filled disc in the centre of the view in a settable colour, and draws a red ring around
 * it while the view is selected; setColor and setSelected store their value and call invalidate so
 * onDraw repaints with it.
 */
package quasanix.security.views.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class CircleView extends View {
    private int color = Color.RED;
    /**
     * Holds the selection state itself: setSelected does not call super, so isSelected reports
     * this field rather than View's own selected flag.
     */
    private boolean selected = false;

    public CircleView(Context context) {
        super(context);
    }

    public CircleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 设置color
     *
     * @param color
     */
    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    /**
     * 设置选中状态
     *
     * @param select
     */
    @Override
    public void setSelected(boolean select) {
        this.selected = select;
        invalidate();
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 圆心
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;

        // 半径
        int lineLength = getHeight() / 4;

        // 画笔
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setColor(color);
        canvas.drawCircle(centerX, centerY, lineLength, paint);

        // 画出选中状态的圆圈
        if (selected) {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(Color.RED);
            // The ring sits 8 pixels outside the disc, at radius 33 in the 100-pixel-high example,
            // which leaves a visible gap between disc and ring.
            lineLength = lineLength + 8;
            canvas.drawCircle(centerX, centerY, lineLength, paint);
        }
    }
}

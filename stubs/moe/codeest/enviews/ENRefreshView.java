// Small replacement for the ENViews library's ENRefreshView, which is not served here.
package moe.codeest.enviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A refresh icon: a three-quarter circle ending in an arrow head. startRefresh spins it one turn.
 */
public class ENRefreshView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ENRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF27AAB4);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void startRefresh() {
        animate().cancel();
        setRotation(0);
        animate().rotation(360).setDuration(800).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight()), cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = size * 0.3f, a = size * 0.12f;
        paint.setStrokeWidth(size * 0.08f);
        canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), -60, 270, false, paint);
        // The arc ends at 210 degrees moving clockwise; the two wings of the head point back along it.
        double end = Math.toRadians(210), back = end - Math.PI / 2;
        float ex = cx + r * (float) Math.cos(end), ey = cy + r * (float) Math.sin(end);
        Path head = new Path();
        head.moveTo(ex + a * (float) Math.cos(back - 0.6), ey + a * (float) Math.sin(back - 0.6));
        head.lineTo(ex, ey);
        head.lineTo(ex + a * (float) Math.cos(back + 0.6), ey + a * (float) Math.sin(back + 0.6));
        canvas.drawPath(head, paint);
    }
}

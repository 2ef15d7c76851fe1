/*
 * Draws two outlined gears side by side, a 12-tooth one and a smaller 8-tooth one. A looping
 * animator turns them by updating a shared angle and redrawing. startAnim starts the loop only
 * once. Detaching from the window cancels it and clears the animator, so a later startAnim can
 * start it again.
 */
package quasanix.security.views.CustomView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;

/**
 * Loading animation: two meshing gears turning in opposite directions after startAnim().
 */
public class GearsTwoLoadingAnim extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float angle;

    public GearsTwoLoadingAnim(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void startAnim() {
        if (animator != null) {
            return;
        }
        // Linear 0 to 360 degrees every 2000 ms: the big gear makes one turn every 2 seconds, the
        // small one one and a half turns.
        animator = ValueAnimator.ofFloat(0, 360);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            angle = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // r fits the pair to the view. The pair spans about 3.43 r across: the big gear's teeth
        // reach 1.1 r, and the small gear's centre sits 1.6 r to the right with teeth reaching
        // 0.73 r. It is 2.2 r high. For a 360 by 240 view, r is 100.
        float r = Math.min(getWidth() / 3.6f, getHeight() / 2.4f);
        paint.setStrokeWidth(r / 6);
        float cy = getHeight() / 2f;
        // Shifting left by 0.62 r centres the pair, since its span runs from cx - 1.1 r to cx +
        // 2.33 r, whose midpoint is about cx + 0.62 r; for a 360-wide view with r 100, cx is 118.
        float cx = getWidth() / 2f - r * 0.62f;
        // 大齿轮 12 齿, 小齿轮 8 齿, 转速比 12:8, 方向相反
        drawGear(canvas, cx, cy, r, 12, angle);
        // Using -1.5 times the angle turns the small gear backwards at the 12:8 ratio. The
        // 22.5-degree offset is half its 45-degree tooth pitch, so at the start the big gear's
        // right-facing tooth points into a gap between two small-gear teeth.
        drawGear(canvas, cx + r * 1.6f, cy, r * 2 / 3, 8, -angle * 1.5f + 22.5f);
    }

    private void drawGear(Canvas canvas, float cx, float cy, float r, int teeth, float rotation) {
        canvas.save();
        // Rotating inside save/restore keeps this gear's turn, and the per-tooth rotations, from
        // carrying over to the next gear.
        canvas.rotate(rotation, cx, cy);
        canvas.drawCircle(cx, cy, r * 0.8f, paint);
        canvas.drawCircle(cx, cy, r * 0.25f, paint);
        for (int i = 0; i < teeth; i++) {
            // Each tooth is a radial stroke from the rim at 0.8 r out to 1.1 r; rotating the
            // canvas by the pitch after each one spaces the teeth evenly.
            canvas.drawLine(cx, cy - r * 0.8f, cx, cy - r * 1.1f, paint);
            canvas.rotate(360f / teeth, cx, cy);
        }
        canvas.restore();
    }
}

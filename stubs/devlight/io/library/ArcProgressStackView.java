// Small replacement for the ArcProgressStackView library, which is not served here.
package devlight.io.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Concentric rings, one per model from the outside in: each a full track in the model's background
 * colour and, from the top clockwise, an arc of progress percent in its colour; the title is
 * written on the track just left of the top.
 */
public class ArcProgressStackView extends View {

    public static class Model {
        private final String title;
        private final float progress;
        private final int bgColor;
        private final int color;

        public Model(String title, float progress, int bgColor, int color) {
            this.title = title;
            this.progress = progress;
            this.bgColor = bgColor;
            this.color = color;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Model> models = new ArrayList<>();

    public ArcProgressStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.RIGHT);
    }

    public void setModels(ArrayList<Model> models) {
        this.models = models;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = models.size();
        if (n == 0) return;
        float size = Math.min(getWidth(), getHeight());
        float ring = size / 2 / (n + 1);
        paint.setStrokeWidth(ring * 0.8f);
        textPaint.setTextSize(ring * 0.45f);
        for (int i = 0; i < n; i++) {
            Model m = models.get(i);
            float inset = ring * (i + 0.5f);
            RectF oval = new RectF((getWidth() - size) / 2 + inset, (getHeight() - size) / 2 + inset,
                    (getWidth() + size) / 2 - inset, (getHeight() + size) / 2 - inset);
            paint.setColor(m.bgColor);
            canvas.drawArc(oval, 0, 360, false, paint);
            paint.setColor(m.color);
            canvas.drawArc(oval, -90, 360 * Math.min(m.progress, 100) / 100, false, paint);
            textPaint.setColor(m.color);
            canvas.drawText(m.title, oval.centerX() - ring * 0.6f, oval.top - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }
}

// Small replacement for the PatternLockView library, which is not served here.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

/** A 3x3 grid of dots; the finger joins dots into a pattern. */
public class PatternLockView extends View {

    public static class Dot {
        private final int row, column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final List<Dot> pattern = new ArrayList<>();
    /**
     * The grid is always 3x3 in this stub, unlike the library, where the number of dots per side
     * comes from a layout attribute and defaults to 3.
     */
    private final boolean[] used = new boolean[9];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY;
    private boolean drawing;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        // Styled attributes in attrs are never read here, so colours, path width and dot sizes set
        // in layout XML have no effect, unlike the library, which reads them.
        super(context, attrs);
        paint.setStrokeWidth(8);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void clearPattern() {
        pattern.clear();
        java.util.Arrays.fill(used, false);
        drawing = false;
        invalidate();
        for (PatternLockViewListener l : listeners) l.onCleared();
    }

    private float cellW() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellH() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellW() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellH() * (row + 0.5f);
    }

    /** Adds the dot under (x, y), if any and not yet in the pattern. */
    private void hit(float x, float y) {
        float r = Math.min(cellW(), cellH()) / 3f;
        for (int i = 0; i < 9; i++) {
            if (!used[i] && Math.hypot(x - centerX(i % 3), y - centerY(i / 3)) <= r) {
                used[i] = true;
                pattern.add(new Dot(i / 3, i % 3));
                for (PatternLockViewListener l : listeners) l.onProgress(new ArrayList<>(pattern));
            }
        }
    }

    /** Checks points along the move from the last point, so a fast stroke still takes the dots it crosses. */
    private void moveTo(float x, float y) {
        for (int s = 1; s <= 20; s++) {
            hit(lastX + (x - lastX) * s / 20, lastY + (y - lastY) * s / 20);
        }
        lastX = x;
        lastY = y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                java.util.Arrays.fill(used, false);
                drawing = true;
                lastX = event.getX();
                lastY = event.getY();
                for (PatternLockViewListener l : listeners) l.onStarted();
                hit(lastX, lastY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!drawing) return false;
                for (int h = 0; h < event.getHistorySize(); h++) {
                    moveTo(event.getHistoricalX(h), event.getHistoricalY(h));
                }
                moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (!drawing) return false;
                moveTo(event.getX(), event.getY());
                drawing = false;
                if (!pattern.isEmpty()) {
                    List<Dot> done = new ArrayList<>(pattern);
                    for (PatternLockViewListener l : listeners) l.onComplete(done);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(cellW(), cellH()) / 10f;
        paint.setColor(Color.WHITE);
        for (int i = 1; i < pattern.size(); i++) {
            Dot a = pattern.get(i - 1), b = pattern.get(i);
            canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), paint);
        }
        if (drawing && !pattern.isEmpty()) {
            Dot a = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(a.column), centerY(a.row), lastX, lastY, paint);
        }
        for (int i = 0; i < 9; i++) {
            paint.setColor(used[i] ? Color.WHITE : Color.LTGRAY);
            canvas.drawCircle(centerX(i % 3), centerY(i / 3), used[i] ? r * 1.5f : r, paint);
        }
    }
}

// Small replacement for the NiceSpinner library, which is not served here.
package org.angmarch.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A TextView showing the selected item with a down arrow at its right. A click opens a popup list
 * of the items; picking one shows it and reports its position to the item-selected listener.
 */
public class NiceSpinner extends TextView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int arrow;
    private List<String> items = new ArrayList<>();
    private AdapterView.OnItemSelectedListener listener;

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        arrow = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() + arrow * 3, getPaddingBottom());
        setClickable(true);
    }

    public void attachDataSource(List<String> dataset) {
        items = dataset;
        setText(items.isEmpty() ? "" : items.get(0));
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAnchorView(this);
        popup.setModal(true);
        // The popup lists every item, the shown one included, and reports the tapped row's
        // position as it is; the NiceSpinner library leaves the selected item out of its dropdown.
        popup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
        popup.setOnItemClickListener((parent, view, position, id) -> {
            setText(items.get(position));
            popup.dismiss();
            if (listener != null) listener.onItemSelected(parent, this, position, id);
        });
        popup.show();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(getCurrentTextColor());
        float x = getWidth() - arrow * 2, y = getHeight() / 2f;
        Path path = new Path();
        path.moveTo(x - arrow / 2f, y - arrow / 4f);
        path.lineTo(x + arrow / 2f, y - arrow / 4f);
        path.lineTo(x, y + arrow / 4f);
        path.close();
        canvas.drawPath(path, paint);
    }
}

// Small replacement for the KProgressHUD library, which is not served here.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog with a dark rounded box holding a spinner (SPIN_INDETERMINATE) or a determinate bar
 * (ANNULAR_DETERMINATE), and the label under it. Setters return this for chaining.
 */
public class KProgressHUD {

    public enum Style { SPIN_INDETERMINATE, ANNULAR_DETERMINATE }

    private final Dialog dialog;
    private final ProgressBar spinner;
    private final ProgressBar bar;
    private final TextView label;

    private KProgressHUD(Context context) {
        float d = context.getResources().getDisplayMetrics().density;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding((int) (20 * d), (int) (20 * d), (int) (20 * d), (int) (20 * d));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(10 * d);
        box.setBackground(bg);
        spinner = new ProgressBar(context);
        // Unlike the library, which draws a ring for ANNULAR_DETERMINATE, this stub shows this
        // horizontal bar for that style.
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setVisibility(View.GONE);
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, (int) (8 * d), 0, 0);
        label.setVisibility(View.GONE);
        box.addView(spinner);
        box.addView(bar, new LinearLayout.LayoutParams((int) (160 * d), LinearLayout.LayoutParams.WRAP_CONTENT));
        box.addView(label);
        dialog.setContentView(box);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        boolean spin = style == Style.SPIN_INDETERMINATE;
        spinner.setVisibility(spin ? View.VISIBLE : View.GONE);
        bar.setVisibility(spin ? View.GONE : View.VISIBLE);
        return this;
    }

    public KProgressHUD setLabel(String text) {
        label.setText(text);
        label.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public KProgressHUD setMaxProgress(int max) {
        bar.setMax(max);
        return this;
    }

    public void setProgress(int progress) {
        bar.setProgress(progress);
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    /** The framework spinner runs at its own speed; the value is not used. */
    public KProgressHUD setAnimationSpeed(int scale) {
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        dialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    public KProgressHUD show() {
        dialog.show();
        return this;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}

// Small replacement for the PinLockView library, which is not served here.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

/** A keypad (digits 0-9 and delete) that builds a PIN of a fixed length. */
public class PinLockView extends LinearLayout {

    /**
     * The length is fixed at 4 here, unlike the library, which reads it from a layout attribute
     * and lets it be changed at run time.
     */
    private final int pinLength = 4;
    private String pin = "";
    private PinLockListener listener;
    private IndicatorDots dots;

    public PinLockView(Context context) {
        this(context, null);
    }

    /**
     * The keypad is built from plain Buttons in nested LinearLayouts and ignores attrs, unlike the
     * library, whose view is a RecyclerView styled from XML.
     */
    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "⌫"};
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            Button key = new Button(context);
            String k = keys[i];
            key.setText(k);
            if (k.isEmpty()) key.setVisibility(INVISIBLE);
            if (k.equals("⌫")) {
                key.setContentDescription("Delete");
                key.setOnClickListener(v -> delete());
            } else {
                key.setOnClickListener(v -> type(k));
            }
            row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void type(String digit) {
        if (pin.length() >= pinLength) return;
        pin += digit;
        changed();
        if (listener != null) {
            listener.onPinChange(pin.length(), pin);
            if (pin.length() == pinLength) listener.onComplete(pin);
        }
    }

    private void delete() {
        if (pin.isEmpty()) return;
        pin = pin.substring(0, pin.length() - 1);
        changed();
        if (listener != null) {
            if (pin.isEmpty()) listener.onEmpty();
            else listener.onPinChange(pin.length(), pin);
        }
    }

    private void changed() {
        if (dots != null) dots.updateDots(pin.length());
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        this.dots = dots;
        dots.pinLength = pinLength;
        changed();
    }

    public void resetPinLockView() {
        pin = "";
        changed();
    }
}

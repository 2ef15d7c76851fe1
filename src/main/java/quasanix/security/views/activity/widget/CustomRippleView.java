/*
 * Lazily creates one shared helper that sets up a RippleView so that a tap gives a 30 ms vibration
 * and the given listener runs when the ripple finishes.
 */
package quasanix.security.views.activity.widget;

import android.content.Context;
import android.os.Vibrator;

import com.andexert.library.RippleView;

/**
 * RippleView 自定义
 */

public class CustomRippleView {
    private static CustomRippleView instance;

    public static CustomRippleView getInstance() {
        if (instance == null) {
            instance = new CustomRippleView();
        }
        return instance;
    }

    /**
     * The click listener only vibrates. The caller's action goes to the ripple-complete listener,
     * so it runs after the animation ends.
     */
    public void setOnclick(RippleView rippleView, RippleView.OnRippleCompleteListener listener) {
        rippleView.setOnClickListener(v -> {
            Vibrator vibrator = (Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(30);
        });

        rippleView.setOnRippleCompleteListener(listener);
    }

    public void setOnRippleCompleteListener(RippleView.OnRippleCompleteListener listener) {
    }
}

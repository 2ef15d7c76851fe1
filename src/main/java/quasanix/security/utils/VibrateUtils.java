/*
 * Fires a short vibration, 30 ms by default, and does nothing when the device has no vibrator
 * service or hardware.
 */
package quasanix.security.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibrateUtils {

    public static void vibrateShort(Context context) {
        vibrateShort(context, 30);
    }

    public static void vibrateShort(Context context, long ms) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(ms);
        }
    }
}

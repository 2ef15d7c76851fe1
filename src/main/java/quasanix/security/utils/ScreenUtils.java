/*
 * Converts density-independent pixels to screen pixels and reports the display size in pixels,
 * both from the context's resource display metrics.
 */
package quasanix.security.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.HashMap;

public class ScreenUtils {

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating: 3 dp
        // at density 1.5 is 4.5, plus 0.5 gives 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 屏幕的宽高 (像素): "width", "height"
     */
    public static HashMap<String, Integer> getScreenInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        HashMap<String, Integer> info = new HashMap<>();
        info.put("width", dm.widthPixels);
        info.put("height", dm.heightPixels);
        return info;
    }
}

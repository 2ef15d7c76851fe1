package quasanix.security.views.CustomView;

import android.content.Context;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

/**
 * Thin wrappers over Toasty. All except showNormal use the short duration and show the type's
 * icon, which the final true enables.
 */
public class CustomToast {

    /**
     * 错误
     *
     * @param context
     * @param s
     */
    public static void showError(Context context, String s) {
        Toasty.error(context, s, Toast.LENGTH_SHORT, true).show();
    }

    /**
     * 警告
     *
     * @param context
     * @param s
     */
    public static void showWarning(Context context, String s) {
        Toasty.warning(context, s, Toast.LENGTH_SHORT, true).show();
    }

    /**
     * 提示
     *
     * @param context
     * @param s
     */
    public static void showInfo(Context context, String s) {
        Toasty.info(context, s, Toast.LENGTH_SHORT, true).show();
    }

    /**
     * 普通
     *
     * @param context
     * @param s
     */
    public static void showNormal(Context context, String s) {
        // Plain toast with Toasty's defaults and no icon.
        Toasty.normal(context, s).show();
    }

    /**
     * 成功
     *
     * @param context
     * @param s
     */
    public static void showSuccess(Context context, String s) {
        Toasty.success(context, s, Toast.LENGTH_SHORT, true).show();
    }
}

/*
 * Checks and requests the permissions the app needs, in two ways. Special access (usage stats,
 * drawing over other apps, installing packages) is checked through system services and granted by
 * sending the user to a settings screen. Runtime permissions go through a shared helper that asks
 * for a whole group at once. Their results return to the calling Activity's permission callback
 * under request code 1 for storage and 3 for boot, and the install-sources screen reports to
 * onActivityResult under code 2.
 */
package quasanix.security.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {

    /**
     * 是否有查看应用使用情况的权限
     */
    public static boolean isAccessAppUsagePermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts as granted; MODE_DEFAULT, which defers to the permission
        // itself, MODE_IGNORED and MODE_ERRORED all give false.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * 是否有悬浮窗权限
     */
    public static boolean isAccessSysTemPopWindowPermission(Context context) {
        // Before Android 6.0, overlay drawing was granted at install, so the check returns true
        // there without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static void startUsagePermissionSettingPage(Context context) {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void verifySystemPopWindowPermission(Context context) {
        // Older versions have no overlay settings screen to open, so nothing happens;
        // isAccessSysTemPopWindowPermission already reports true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 读写存储权限
     */
    public static void verifyPermissions(Activity activity) {
        request(activity, 1, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void readStoragePermissions(Activity activity) {
        request(activity, 1, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * 开机自启动权限
     */
    public static void bootPermission(Activity activity) {
        request(activity, 3, Manifest.permission.RECEIVE_BOOT_COMPLETED);
    }

    /**
     * 打开允许安装APK的设置页, 结果在 onActivityResult 的请求码 2
     */
    public static void requestInstallPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 2);
    }

    /**
     * Stops at the first permission not yet granted and asks for the whole list in one dialog, so
     * a partly granted group is asked again together. When every permission is already held, no
     * request is made and no callback follows.
     */
    private static void request(Activity activity, int requestCode, String... permissions) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
    }
}

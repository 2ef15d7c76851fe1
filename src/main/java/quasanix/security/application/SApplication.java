/*
 * Sets up the process: it initialises LitePal, applies the saved theme through Colorful, and
 * installs a crash handler that records the crash time before passing the exception to the handler
 * that was set before it. It also keeps a static list of activities that finishAllActivity closes.
 * interruptProgressActivity posts the dismiss-progress event from any thread.
 */
package quasanix.security.application;

import android.app.Activity;
import android.app.Application;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.List;

import io.multimoon.colorful.ColorfulKt;
import quasanix.security.event.Actions;
import quasanix.security.event.EventHelper;
import quasanix.security.views.activity.setting.themes.ThemeUtils;

public class SApplication extends Application {

    /**
     * Static, so it lives as long as the process. Activities stay referenced here until
     * finishAllActivity clears the list.
     */
    public static List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.initialize(this);
        // The theme name comes from AppSetting and is "GREEN" when none has been saved.
        ColorfulKt.initColorful(ThemeUtils.getThemeByName(AppSetting.getMainTheme(this)));

        // 记录崩溃时间 (安全模式), 再交给原来的处理器
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // Saved first because the previous handler may end the process; setLastCrashTime
            // commits synchronously for this reason.
            AppSetting.setLastCrashTime(this, System.currentTimeMillis());
            // previous is null when no default handler was installed, and then the exception is
            // only recorded.
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void finishAllActivity() {
        // Finishes each activity, then clears the list so the finished activities are no longer
        // referenced.
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }

    /**
     * 加解密失败时关闭进度框 (可在子线程调用, 事件6在主线程处理)
     */
    public static void interruptProgressActivity() {
        EventHelper.sendEvent(Actions.DISMISS_PROGRESS);
    }
}

/*
 * Runs as a service that locks chosen apps behind a PIN or pattern overlay. A background thread
 * polls UsageStatsManager every CHECK_FREQ milliseconds to find the package most recently moved to
 * the foreground. If that package is in the locked list and was not just unlocked, the thread
 * posts SHOW_APP_LOCK and UPDATE_ICON. The service receives those events itself on the main
 * thread, adds a full-screen overlay window and shows the app's icon and label. A correct PIN or
 * pattern removes the overlay and records the package as unlocked until some other package reaches
 * the top. The return button sends the user to the home screen and pauses the poller once.
 */
package quasanix.security.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.core.MD5;
import quasanix.security.db.DBUtils;
import quasanix.security.event.BaseEvent;
import quasanix.security.event.EventHelper;
import quasanix.security.utils.PermissionUtils;
import quasanix.security.utils.StringUtils;

import static quasanix.security.event.Actions.SHOW_APP_LOCK;
import static quasanix.security.event.Actions.UPDATE_ICON;
import static quasanix.security.event.Actions.UPDATE_LOCK_APP;
import static quasanix.security.event.Actions.UPDATE_LOCK_WAY;

public class AppLockService extends Service {

    private String TAG = getClass().getName();

    private UsageStatsManager usageStatsManager;
    private ActivityManager activityManager;
    /**
     * Package names of locked apps. UPDATE_LOCK_APP replaces it on the main thread while the
     * polling thread reads it, and both do so under the lock on this.
     */
    private String[] lockAppArry;

    private Context context;
    private WindowManager.LayoutParams appLockLayoutParams;
    private WindowManager windowManager;
    /**
     * Static flag that says whether appLockLayout is currently attached to the WindowManager.
     * WindowManager throws on adding a view that is already added and on removing one that is not
     * attached, so every add and remove checks and updates this flag.
     */
    public static Boolean isShowLockLayout = false;

    private ConstraintLayout appLockLayout;
    private PinLockView pinLockView;
    private IndicatorDots indicatorDots;
    private ImageView iconIV;
    private TextView returnBtn, msgTV;
    private LayoutInflater inflater;
    private PatternLockView mPatternLockView;

    /**
     * Package the user last unlocked, or "" for none. The poller skips the overlay for this
     * package and clears the field as soon as a different package is on top.
     */
    public static String unlockPackageName = "";
    /**
     * Package that caused the overlay now on screen. A correct unlock copies it into
     * unlockPackageName.
     */
    public static String lockPackageName = "";
    //读取Top APP Activity时间间隔
    private int CHECK_FREQ = 500;

    private TopAppCheckRunnable topAppCheckRunnable;
    private Thread appMonitorThread;

    /**
     * Volatile because onDestroy writes it on the main thread and the polling loop reads it on its
     * own thread. Without volatile, the loop might never see it turn false.
     */
    private volatile boolean isServiceAlive;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(this.TAG, "启动APP监控服务");

        this.activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        this.usageStatsManager = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);

        this.context = this;
        // Registration happens before the thread starts, so the first SHOW_APP_LOCK the poller
        // posts already has this subscriber.
        EventBus.getDefault().register(this);

        this.lockAppArry = AppSetting.getLockAppArray(context);

        // NotificationChannel exists only from Android O onward, which is why the foreground
        // notification is tied to this version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground();
        }

        // A missing permission only opens the settings page, and the service keeps starting. The
        // poll loop checks both permissions again on every pass, so it stays idle until the user
        // grants them.
        if (!PermissionUtils.isAccessAppUsagePermission(this)) {
            Log.d(TAG, "系统没有设置相应权限，进入设置界面");
            PermissionUtils.startUsagePermissionSettingPage(this);
        } else {
            Log.d(TAG, "系统已经设置相应权限，运行APP监控线程");
        }

        if (!PermissionUtils.isAccessSysTemPopWindowPermission(this)) {
            Log.d(TAG, "APP没有设置悬浮框权限，进入设置界面");
            try {
                PermissionUtils.verifySystemPopWindowPermission(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "APP已经设置悬浮框权限，运行APP监控线程");
        }

        // The overlay views and windowManager must exist before the poller can post SHOW_APP_LOCK,
        // because the handler uses them.
        initPopWindow();

        topAppCheckRunnable = new TopAppCheckRunnable();
        appMonitorThread = new Thread(topAppCheckRunnable);
        // The flag is set before start(), because a false value would make run() exit at once.
        isServiceAlive = true;
        appMonitorThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "结束APP监控服务");
        EventBus.getDefault().unregister(this);
        // The service does not interrupt the thread. Clearing the flag lets the loop end after its
        // current sleep, up to 500 ms, or 1.5 s if a short pause is pending.
        if (appMonitorThread.isAlive()) {
            Log.i(TAG, "结束轮询线程");
            isServiceAlive = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * ThreadMode.MAIN is needed because the handler touches views and the WindowManager, while the
     * events come from the polling thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final BaseEvent event) {
        switch (event.getAction()) {
            case SHOW_APP_LOCK:
                // The poller posts SHOW_APP_LOCK every 500 ms while a locked app stays on top.
                // This check means only the first of those posts adds the view.
                if (!isShowLockLayout) {
                    Log.d(TAG, "显示pop window");
                    windowManager.addView(appLockLayout, appLockLayoutParams);
                    isShowLockLayout = true;
                }
                break;
            case UPDATE_LOCK_APP:
                // The break inside the synchronized block ends the switch, so this case does not
                // fall through into UPDATE_ICON.
                synchronized (this) {
                    lockAppArry = AppSetting.getLockAppArray(context);
                    break;
                }
            case UPDATE_ICON: {
                String packageName = event.getContent();
                // Content carries the package name that the poller sent with UPDATE_ICON. The map
                // supplies that package's icon under "icon" and its label under "label".
                HashMap<String, Object> appMap = getTargetAppIcon(packageName);
                iconIV.setImageDrawable((Drawable) appMap.get("icon"));
                msgTV.setText((CharSequence) appMap.get("label"));
            }
            break;
            // Rebuilds the overlay with whichever lock method AppSetting now selects. This
            // replaces appLockLayout and the view fields.
            case UPDATE_LOCK_WAY:
                initPopWindow();
        }
    }

    //启动前台服务通知
    private void startForeground() {
        // IMPORTANCE_NONE keeps the channel's notifications from making sound or intruding, while
        // startForeground still gets the notification it requires.
        NotificationChannel channel = new NotificationChannel(
                "quasanix.security", "security app lock",
                NotificationManager.IMPORTANCE_NONE);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.
                        NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder notification
                = new NotificationCompat.Builder(this, "quasanix.security")
                .setOngoing(true)
                .setSmallIcon(R.drawable.icon_64)
                .setContentTitle("App lock is running in background")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);
        // Notification id 1 is the id this service uses for its foreground notification.
        startForeground(1, notification.build());
    }

    private void initPopWindow() {
        // A fresh params object is built on each call, including every rebuild after
        // UPDATE_LOCK_WAY. The default constructor sets width and height to MATCH_PARENT, so the
        // overlay fills the screen.
        appLockLayoutParams = new WindowManager.LayoutParams();// 创建布局参数对象
        windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);

        // From Android O onward, apps must use TYPE_APPLICATION_OVERLAY for overlay windows.
        // Earlier releases use TYPE_SYSTEM_ALERT, and both need the pop-up window permission
        // checked in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appLockLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            appLockLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // 设置flag属性
        appLockLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Top-left gravity with offsets of 0 pins the full-screen window to the corner of the
        // display.
        appLockLayoutParams.gravity = Gravity.START | Gravity.TOP;
        appLockLayoutParams.x = 0;
        appLockLayoutParams.y = 0;

        inflater = LayoutInflater.from(getApplication());

        // Only one of the two layouts is built. Each one sets appLockLayout, iconIV, msgTV and
        // returnBtn, which the event handler uses later.
        if (AppSetting.getIsEnablePattern(context)) {
            initPatternLockWindow();
        } else {
            initPinLockWindow();
        }
    }

    /**
     * Scans every installed package for an exact name match and returns the first one's icon and
     * label. If no package matches, it returns null.
     */
    private HashMap<String, Object> getTargetAppIcon(String packageName) {
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName)) {
                HashMap<String, Object> appMap = new HashMap<>();
                appMap.put("icon", packageInfo.applicationInfo.loadIcon(getPackageManager()));
                appMap.put("label", packageInfo.applicationInfo.loadLabel(getPackageManager()));
                return appMap;
            }
        }
        return null;
    }

    public class TopAppCheckRunnable implements Runnable {

        /**
         * Set by the return button through smallSleep and read once by the loop, which then resets
         * it, so each press causes one extra pause.
         */
        private boolean smallSleepValue = false;

        @Override
        public void run() {
            while (isServiceAlive) {
                try {
                    // After the return button sends the user home, this 1 s pause delays the next
                    // query. That gives the launcher time to log its own foreground event, which
                    // prevents the app just left from being reported again and reshown at once.
                    if (smallSleepValue) {
                        Log.d(TAG, "短暂暂停线程");
                        smallSleepValue = false;
                        Thread.sleep(1000);
                    }

                    if (PermissionUtils.isAccessSysTemPopWindowPermission(context)
                            && PermissionUtils.isAccessAppUsagePermission(context)) {
                        String topPackage = getTopApp();
                        Log.d(TAG, "当前运行的app包名 : " + topPackage);
                        if (!StringUtils.isEmpty(topPackage)) {
                            if (checkIsAppLocked(topPackage)) {
                                // Example: after com.a is unlocked, unlockPackageName is "com.a",
                                // so later polls that see com.a do nothing. When the launcher
                                // comes to the top, the check below clears the field, and opening
                                // com.a again shows the lock.
                                if (!unlockPackageName.equals(topPackage)) {
                                    Log.d(TAG, "当前运行APP被锁定 : " + topPackage);
                                    lockPackageName = topPackage;
                                    // Both events go to the main thread in this order, so the
                                    // overlay is added before its icon and label are set.
                                    EventHelper.sendEvent(SHOW_APP_LOCK);
                                    EventHelper.sendEvent(UPDATE_ICON, topPackage);
                                }
                            }

                            // Any other foreground package ends the unlock, even for packages that
                            // are not locked.
                            if (!topPackage.equals(unlockPackageName)) {
                                unlockPackageName = "";
                            }
                        }
                    }

                    Thread.sleep(CHECK_FREQ);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void smallSleep() {
            smallSleepValue = true;
        }
    }

    /**
     * Builds the PIN version of the overlay. The return button and a correct PIN are the two ways
     * it removes the window.
     */
    private void initPinLockWindow() {
        Log.i(TAG, "初始化pin解锁页面");
        appLockLayout = (ConstraintLayout) inflater.inflate(R.layout.activity_app_lock_pin, null);
        iconIV = appLockLayout.findViewById(R.id.activity_lock_pattern_icon);
        msgTV = appLockLayout.findViewById(R.id.lock_msg);
        returnBtn = appLockLayout.findViewById(R.id.activity_lock_pattern_return);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                home.addCategory(Intent.CATEGORY_HOME);
                // Home is started before the overlay comes off. unlockPackageName is left
                // unchanged, so the locked app stays locked the next time it is opened.
                startActivity(home);

                synchronized (isShowLockLayout) {
                    if (isShowLockLayout) {
                        Log.d(TAG, "返回主界面");
                        windowManager.removeView(appLockLayout);
                        isShowLockLayout = false;
                        topAppCheckRunnable.smallSleep();
                    }
                }
            }
        });

        pinLockView = appLockLayout.findViewById(R.id.pin_lock_view);
        pinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                try {
                    // Hashes the entered PIN with MD5 and compares it with the hash stored through
                    // DBUtils.getPass(). On a mismatch nothing happens, and the view is reset only
                    // after a match.
                    if (MD5.encryptStr(pin).equals(DBUtils.getPass().getMD5())) {
                        if (isShowLockLayout) {
                            Log.d(TAG, "删除pop Window");
                            windowManager.removeView(appLockLayout);
                            isShowLockLayout = false;
                            // Records the unlocked package so the poller does not show the overlay
                            // again while this app stays on top.
                            unlockPackageName = lockPackageName;
                        }
                        pinLockView.resetPinLockView();
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onEmpty() {

            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {

            }
        });
        indicatorDots = appLockLayout.findViewById(R.id.indicator_dots);
        // The dots show how many digits have been entered so far.
        pinLockView.attachIndicatorDots(indicatorDots);
    }

    /**
     * Builds the pattern version of the overlay. It matches the PIN version except for how the
     * entry is checked.
     */
    private void initPatternLockWindow() {
        Log.i(TAG, "初始化手势解锁页面");
        appLockLayout = (ConstraintLayout) inflater.inflate(R.layout.activity_app_lock, null);
        iconIV = appLockLayout.findViewById(R.id.activity_app_lock_pattern_icon);
        msgTV = appLockLayout.findViewById(R.id.lock_msg);
        returnBtn = appLockLayout.findViewById(R.id.activity_lock_pattern_return);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);

                synchronized (isShowLockLayout) {
                    if (isShowLockLayout) {
                        Log.d(TAG, "返回主界面");
                        windowManager.removeView(appLockLayout);
                        isShowLockLayout = false;
                        topAppCheckRunnable.smallSleep();
                    }
                }
            }
        });

        mPatternLockView = appLockLayout.findViewById(R.id.pattern_lock_view);
        mPatternLockView.clearPattern();
        mPatternLockView.addPatternLockListener(new PatternLockViewListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {
            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                // The drawn dot sequence becomes an MD5 string, which is compared with the value
                // AppSetting.getPattern returns.
                String patternMD5 = PatternLockUtils.patternToMD5(mPatternLockView, pattern);
                if (patternMD5.equals(AppSetting.getPattern(context))) {
                    if (isShowLockLayout) {
                        Log.d(TAG, "删除pop Window");
                        windowManager.removeView(appLockLayout);
                        isShowLockLayout = false;
                        unlockPackageName = lockPackageName;
                    }
                }
                // The pattern is cleared whether or not it matched, so the user can draw again
                // after a wrong try.
                mPatternLockView.clearPattern();
            }

            @Override
            public void onCleared() {

            }
        });
    }

    //判断是否有锁定APP
    private boolean checkIsAppLocked(String packageName) {
        // An empty name never counts as locked, so the array is not scanned.
        if (packageName.equals("")) return false;

        // This is the same monitor UPDATE_LOCK_APP uses, so the polling thread sees the latest
        // array and never reads it while it is being replaced.
        synchronized (this) {
            for (String lockedApp : lockAppArry) {
                if (lockedApp.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    //获取当前正在运行的APP
    private String getTopApp() throws Exception {
        String topPackage = "";
        long time = System.currentTimeMillis();
        UsageEvents.Event event = new UsageEvents.Event();
        // Asks only for events from the last 10 s (1000 * 10 ms). If no app moved to the
        // foreground in that time, the result is "" and the caller does nothing on that pass.
        UsageEvents usageEvents = usageStatsManager.queryEvents(time - 1000 * 10, time);
        while (usageEvents.hasNextEvent()) {
            // The same Event object is filled again for each event, so only the values read in
            // this pass are used.
            usageEvents.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                // The last match wins. Example: A moves to the foreground at t-8 s and B at t-2 s,
                // so the result is B.
                topPackage = event.getPackageName();
            }
        }
        if (!TextUtils.isEmpty(topPackage)) {
            return topPackage;
        }
        return "";
    }
}

/*
 * Shows the device's network traffic rate in an ongoing notification, refreshed about once per
 * second by a background loop. onStartCommand records installed packages and a baseline byte total
 * from TrafficUtils, posts the notification, and registers with EventBus; it starts the loop
 * thread only on the first registration. Each pass, the loop takes the change in the total byte
 * count since the previous pass and writes it into the notification text. The volatile started
 * flag is shared between the loop thread and the main thread. A DISABLE_NET_MONITOR_SERVICE event
 * or onDestroy clears the flag, and the loop then exits at its next check.
 */
package quasanix.security.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.security.R;
import quasanix.security.event.Actions;
import quasanix.security.event.BaseEvent;
import quasanix.security.utils.FileUtils;
import quasanix.security.utils.TrafficUtils;

public class NetMonitorService extends Service {

    private String TAG = "NetMonitorService";
    /**
     * Used both by the builder and by the channel created on Android O and later, so the two must
     * stay equal.
     */
    private final String CHANNEL_ID = "10000";
    private final int NOTIFICATION_ID = 200;
    private NotificationCompat.Builder mBuilder;
    private Context context;
    /**
     * One map per installed package, with keys pkgName, appName and uid, all stored as strings.
     */
    private List<HashMap<String, String>> appDatas;
    /**
     * Last byte total read; getRealTimeTrafficData overwrites it on each call, so each delta
     * covers only one loop interval.
     */
    private long realTimeTrafficData;
    /**
     * Volatile so that the loop thread sees writes made on the main thread by the event handler or
     * onDestroy.
     */
    private volatile boolean started = true;
    private NotificationManagerCompat notificationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "网络监控开启");
        context = this;
        appDatas = getAllInstalledPkg();
        // Baseline for the first delta, so the first reading covers only the time since start and
        // not all traffic since boot.
        realTimeTrafficData = TrafficUtils.getTotalTrafficBytes();
        createNotification();
        // onStartCommand runs on every start request; this guard keeps a repeat start from
        // registering twice or launching a second loop thread, although the baseline and
        // notification are still reset.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            new Thread(runnable).start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BaseEvent event) {
        // Any other action is ignored.
        if (event.getAction() == Actions.DISABLE_NET_MONITOR_SERVICE) {
            started = false;
            try {
                // Waits one loop interval so that a loop which is mid-sleep can post its last
                // update before the cancel; an update posted after the cancel would show the
                // notification again.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (null != notificationManager) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
            stopSelf();
        }
    }

    /**
     * Sleeps before each read, so consecutive deltas are roughly one second apart and can be shown
     * as bytes per second.
     */
    Runnable runnable = () -> {
        while (started) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Example: previous total 1,000,000 and current total 1,250,000 give a delta of
            // 250,000, which formatSpeed turns into a size followed by " / s".
            long total = getRealTimeTrafficData().get("trafficDelta");
            // A zero delta, or a negative one if the counter goes backwards, shows the t16 text
            // instead of a rate.
            if (total > 0) {
                String totalFormatted = formatSpeed(total);
                updateNotifyContent(String.format(getString(R.string.t15), totalFormatted));
            } else {
                updateNotifyContent(getString(R.string.t16));
            }
            Log.d(TAG, TrafficUtils.getTotalTrafficBytes() + "");
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the loop at its next check; the thread is not interrupted.
        started = false;
        Log.d(TAG, "退出网络监控服务");
        // Any failure while unregistering is ignored.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works as a started service.
        return null;
    }

    /**
     * 获取所有已安装的软件信息
     */
    private List<HashMap<String, String>> getAllInstalledPkg() {
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        List<HashMap<String, String>> infos = new ArrayList<>();
        for (PackageInfo packageInfo : packages) {
            String pkgName = packageInfo.packageName;
            // ApplicationInfo.name can be null, and it is stored as is.
            String appName = packageInfo.applicationInfo.name;
            int uid = packageInfo.applicationInfo.uid;
            HashMap<String, String> temp = new HashMap<>();
            temp.put("pkgName", pkgName);
            temp.put("appName", appName);
            temp.put("uid", uid + "");
            infos.add(temp);
        }
        return infos;
    }

    /**
     * 获取实时流量
     */
    private HashMap<String, Long> getRealTimeTrafficData() {
        // Reads the current total and swaps it into realTimeTrafficData, so two calls in quick
        // succession give a delta close to zero.
        long total = TrafficUtils.getTotalTrafficBytes();
        long oldTotal = realTimeTrafficData;
        realTimeTrafficData = total;
        HashMap<String, Long> map = new HashMap<>();
        map.put("total", total);
        map.put("trafficDelta", total - oldTotal);
        return map;
    }

    private void createNotification() {
        mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_64)
                .setContentTitle(getString(R.string.t14))
                .setContentText("")
                .setAutoCancel(false)
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true);
        // Notification channels exist only from Android O onward; the channel is created before
        // the first notify, with its sound turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "net monitor";
            String description = "net monitor";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setSound(null, null);
            // This local variable shadows the field, which is assigned after this block.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        // updateNotifyContent does nothing until this field and mBuilder are set.
        notificationManager = NotificationManagerCompat.from(this);
        // With setOnlyAlertOnce, each later notify under the same ID updates the text without
        // alerting again.
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private String formatSpeed(long total) {
        return FileUtils.byte2Size(total) + " / s";
    }

    private void updateNotifyContent(String content) {
        // Guards against updates that arrive before createNotification has run.
        if (null != notificationManager && null!=mBuilder) {
            mBuilder.setContentText(content);
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }
}

/*
 * Bound service that stays registered with the default EventBus while alive, caches the total size
 * of encrypted files, and shows or hides an ongoing progress notification in response to
 * ServiceEvent actions. Clients bind, then call getService on the LocalBinder to reach
 * updateCurrentSize and isStorageUsedUp directly. updateCurrentSize stores the count in the
 * service and also publishes it through Global. onDestroy unregisters and cancels the
 * notification, so nothing is left on screen after the service is gone.
 */
package quasanix.security.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.math.BigDecimal;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.application.Global;
import quasanix.security.event.Actions;
import quasanix.security.event.ServiceEvent;
import quasanix.security.utils.FileUtils;

/**
 * 主界面绑定的服务: 已用存储空间, 后台加密时的通知
 */
public class AppService extends Service {

    private String TAG = "AppService";
    private final String CHANNEL_ID = "10001";
    private final int NOTIFICATION_ID = 201;
    private final IBinder binder = new LocalBinder();
    /**
     * Zero until the first count in onCreate. isStorageUsedUp compares against this cached value,
     * so updateCurrentSize must run after files change for the check to be current.
     */
    private BigDecimal currentSize = new BigDecimal(0);

    public class LocalBinder extends Binder {
        /**
         * Returns the running instance directly, which works only for clients in the same process,
         * since LocalBinder is a plain Binder.
         */
        public AppService getService() {
            return AppService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with unregister in onDestroy; without it, EventBus would keep delivering to, and
        // referencing, a destroyed service.
        EventBus.getDefault().register(this);
        updateCurrentSize();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
    }

    /**
     * 重新统计加密文件总大小
     */
    public void updateCurrentSize() {
        currentSize = FileUtils.countAllFileSize();
        Global.TOTAL_FILE_SIZE = currentSize;
        Global.TOTAL_FILE_SIZE_STR = FileUtils.byte2Size(currentSize);
        Log.d(TAG, "当前已用 : " + Global.TOTAL_FILE_SIZE_STR);
    }

    /**
     * 存储空间 (基础 + 额外) 是否已经用完
     */
    public boolean isStorageUsedUp() {
        // Example: 5368709120 bytes used against a total of "5368709120" gives compareTo 0, so the
        // result is true; reaching the limit exactly counts as used up.
        return currentSize.compareTo(new BigDecimal(AppSetting.getTotalStorageSize(this))) >= 0;
    }

    /**
     * EventBus delivers this on the main thread whichever thread posted the event. Action codes
     * other than the two handled here are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ServiceEvent event) {
        switch (event.getAction()) {
            case Actions.SHOW_ENCRYPTING_NOTIFICATION:
                showEncryptingNotification();
                break;
            case Actions.HIDE_ENCRYPTING_NOTIFICATION:
                NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
                break;
        }
    }

    private void showEncryptingNotification() {
        // Notification channels exist only from API 26. Creating a channel with an id that already
        // exists leaves it in place, so doing this on every show is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "encrypting",
                    NotificationManager.IMPORTANCE_LOW);
            // A null sound keeps the channel silent.
            channel.setSound(null, null);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        // setProgress(0, 0, true) shows an indeterminate bar, setOngoing keeps the user from
        // swiping it away, and setOnlyAlertOnce stops re-alerting when it is posted again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_64)
                .setContentTitle(getString(R.string.t209))
                .setProgress(0, 0, true)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // Uses the same NOTIFICATION_ID as both cancel calls, so repeated shows replace one
        // notification and a single cancel removes it.
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
    }
}

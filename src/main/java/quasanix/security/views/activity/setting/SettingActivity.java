/*
 * Runs the settings screen: each row is a RippleView that opens another screen, and a storage
 * block compares the combined size of the app's files with total device storage. onCreate
 * registers this activity with EventBus and then wires every row; onDestroy unregisters it.
 * Storage figures come either from the four cached Global values, which are shown at once, or from
 * a worker thread that posts CACULATE_STORAGE_COMPELETE. onMessageEvent receives that event on the
 * main thread and calls setupStorageProgress, which swaps the loading block for the storage bar.
 */
package quasanix.security.views.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.andexert.library.RippleView;

import github.nisrulz.stackedhorizontalprogressbar.StackedHorizontalProgressBar;

import java.math.BigDecimal;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.application.Global;
import quasanix.security.event.Actions;
import quasanix.security.event.SettingActivityEvent;
import quasanix.security.utils.FileUtils;
import quasanix.security.views.activity.BaseActivity;
import quasanix.security.views.activity.StorageActivity;
import quasanix.security.views.activity.advanceSetting.ActivityAdvance;
import quasanix.security.views.activity.backup.BackupActivity;
import quasanix.security.views.activity.camouflage.CamouflageActivity;
import quasanix.security.views.activity.permission.PermissionActivity;
import quasanix.security.views.activity.setting.themes.UIActivity;
import quasanix.security.views.activity.widget.CustomRippleView;
import quasanix.security.views.buy.ProActivity;

/**
 * Setting Layout
 */

public class SettingActivity extends BaseActivity {


    private String TAG = this.getClass().getName();

    /**
     * Raw sizes and the display strings made from them by FileUtils.byte2Size; they are written
     * from the Global cache, by the worker thread, or by setupStorageProgress.
     */
    private BigDecimal storageSize;
    private BigDecimal totalFileSize;
    private String storageSizeStr;
    private String totalFileSizeStr;

    /**
     * Holds this activity; click lambdas and the worker thread use it for intents and AppSetting
     * calls.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        context = this;
        // Registration comes before ayncCalculateStorage, so the event from the worker thread has
        // a subscriber. If it came later, a fast thread could post before registration and the
        // event would be dropped.
        EventBus.getDefault().register(context);
        setupAuthBtn();
        setupSendFileBtn();
        ayncCalculateStorage();
        setupPro();
        setupCamouflage();
        setupBackup();
        setupUiSetting();
        setupPermissionManager();
        setupBack();
        setupAdavance();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate; without it the bus keeps this destroyed
        // activity as a subscriber and would still deliver storage events to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN delivery moves the worker thread's event onto the UI thread, so setupStorageProgress
     * can touch views. Only CACULATE_STORAGE_COMPELETE, the code the calculation thread posts, is handled; other
     * actions are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SettingActivityEvent event) {
        if (event.getAction() == Actions.CACULATE_STORAGE_COMPELETE) {
            Log.d(TAG, "容量计算完成");
            setupStorageProgress();
        }
    }

    /**
     * Each setupX method finds a RippleView by id and uses CustomRippleView to attach a click
     * handler, which starts the named activity or finishes this one.
     */
    private void setupAuthBtn() {
        RippleView authBtn = findViewById(R.id.setting_activity_reset_pass);
        CustomRippleView.getInstance().setOnclick(authBtn,v -> {
            Intent intent = new Intent(context,AuthActivity.class);
            startActivity(intent);
        });
    }

    private void setupSendFileBtn() {
        RippleView sendFileBtn = findViewById(R.id.setting_activity_send_file);
        CustomRippleView.getInstance().setOnclick(sendFileBtn,v -> {
            Intent intent = new Intent(context,AppLockActivity.class);
            startActivity(intent);
        });
    }

    /**
     * The sizes cached in Global are used only when all four are non-null. If any is missing, the
     * storage block is collapsed to height 0 and the sizes are computed on a worker thread, which
     * posts CACULATE_STORAGE_COMPELETE when done.
     */
    private void ayncCalculateStorage() {
        LinearLayout layout = findViewById(R.id.setting_storage_parent);
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        // Changing the params object alone has no effect; the collapse is applied only by
        // setLayoutParams in the cache-miss branch. On a cache hit, setupStorageProgress sets
        // WRAP_CONTENT on the same layout.
        layoutParams.height = 0;
        if(Global.STORAGE_SIZE == null || Global.STORAGE_SIZE_STR == null || Global.TOTAL_FILE_SIZE == null || Global.TOTAL_FILE_SIZE_STR == null) {
            //没有缓存的容量信息,后台计算
            layout.setLayoutParams(layoutParams);
                    // The fields are written off the UI thread; the UI reads them only after the
                    // posted event is delivered on the main thread.
                    new Thread(()->{
                        Log.d(TAG, "开始异步计算容量信息...");
                        storageSize = new BigDecimal(AppSetting.getTotalStorageSize(context));
                        totalFileSize = FileUtils.countAllFileSize();
                        storageSizeStr = FileUtils.byte2Size(storageSize);
                        totalFileSizeStr = FileUtils.byte2Size(totalFileSize);
                        SettingActivityEvent event = new SettingActivityEvent();
                        event.setAction(Actions.CACULATE_STORAGE_COMPELETE);
                        EventBus.getDefault().post(event);
                    }).start();
        } else {
            // Cache hit: copy the cached values and build the bar now, on the UI thread, with no
            // event involved.
            storageSize = Global.STORAGE_SIZE;
            totalFileSize = Global.TOTAL_FILE_SIZE;
            storageSizeStr = Global.STORAGE_SIZE_STR;
            totalFileSizeStr = Global.TOTAL_FILE_SIZE_STR;
            setupStorageProgress();
        }
    }

    /**
     * Collapses setting_progress_parent to height 0 and expands setting_storage_parent to
     * WRAP_CONTENT, then fills the bar and the used label. This turns the view from the loading
     * state into the result state.
     */
    private void setupStorageProgress() {
        //隐藏进度条
        ConstraintLayout layout = findViewById(R.id.setting_progress_parent);
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        layoutParams.height = 0;
        layout.setLayoutParams(layoutParams);

        //显示容量信息
        LinearLayout storageLayout = findViewById(R.id.setting_storage_parent);
        layoutParams = storageLayout.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        storageLayout.setLayoutParams(layoutParams);

        StackedHorizontalProgressBar stackedHorizontalProgressBar = findViewById(R.id.storage_progressbar);
        TextView storageInfo = findViewById(R.id.storage_info);
        TextView used = findViewById(R.id.used);
        // All four fields are computed again here, on the calling thread, so whatever the cache or
        // the worker thread supplied is replaced by fresh values.
        storageSize = new BigDecimal(AppSetting.getTotalStorageSize(context));
        totalFileSize = FileUtils.countAllFileSize();
        storageSizeStr = FileUtils.byte2Size(storageSize);
        totalFileSizeStr = FileUtils.byte2Size(totalFileSize);

        // BigDecimal.compareTo returns 1 only when totalFileSize is strictly larger. In that case
        // the label shows the file total on both sides of the slash and both bars are pinned to
        // 100.
        if(totalFileSize.compareTo(storageSize) == 1) {
            used.setText(this.getText(R.string.t115)+" "+totalFileSizeStr+"/"+totalFileSizeStr);
            stackedHorizontalProgressBar.setProgress(100);
            stackedHorizontalProgressBar.setSecondaryProgress(100);
        } else {
            used.setText(this.getText(R.string.t115)+" "+totalFileSizeStr+"/"+storageSizeStr);
            // The ratio is rounded to two decimals with HALF_EVEN, so progress moves in whole
            // percent. For example, 3 of 8 gives 0.375, which rounds to 0.38, then 38.0, then 38.
            // If storageSize is zero and totalFileSize is not larger, divide throws
            // ArithmeticException.
            stackedHorizontalProgressBar.setProgress((int) (100 * totalFileSize.divide(storageSize,2,BigDecimal.ROUND_HALF_EVEN).doubleValue()));
            stackedHorizontalProgressBar.setSecondaryProgress(100);
            // storage_info is collapsed only in this branch, so it stays visible only when the
            // file total exceeds storage.
            ViewGroup.LayoutParams layoutParams1 = storageInfo.getLayoutParams();
            layoutParams1.height = 0;
            storageInfo.setLayoutParams(layoutParams1);
        }

        // The detail button is bound only here, so it gets its click handler only once the storage
        // figures are shown.
        RippleView storageBtn = findViewById(R.id.show_storage_detail);
        CustomRippleView.getInstance().setOnclick(storageBtn,v -> {
            Intent intent = new Intent(context,StorageActivity.class);
            startActivity(intent);
        });
    }

    private void setupPro() {
        RippleView proBtn = findViewById(R.id.pro);
        CustomRippleView.getInstance().setOnclick(proBtn,v -> {
            Intent intent = new Intent(context,ProActivity.class);
            startActivity(intent);
        });
    }

    private void setupCamouflage() {
        RippleView camouflageBtn = findViewById(R.id.setting_activity_camouflage);
        CustomRippleView.getInstance().setOnclick(camouflageBtn,v -> {
            Intent intent = new Intent(context,CamouflageActivity.class);
            startActivity(intent);
        });
    }

    private void setupBackup() {
        RippleView backupBtn = findViewById(R.id.setting_activity_backup);
        CustomRippleView.getInstance().setOnclick(backupBtn,v -> {
            Intent intent = new Intent(context,BackupActivity.class);
            startActivity(intent);
        });
    }

    private void setupUiSetting() {
        RippleView QuasanixSecurityMainViewSetting = findViewById(R.id.main_view_setting);
        CustomRippleView.getInstance().setOnclick(QuasanixSecurityMainViewSetting,v -> {
            Intent intent = new Intent(context,UIActivity.class);
            startActivity(intent);
        });
    }

    private void setupBack() {
        RippleView back = findViewById(R.id.back);
        CustomRippleView.getInstance().setOnclick(back,v -> {
            finish();
        });
    }

    private void setupPermissionManager() {
        RippleView permissionManager = findViewById(R.id.setting_activity_permission_manager);
        CustomRippleView.getInstance().setOnclick(permissionManager,v -> {
            Intent intent = new Intent(context,PermissionActivity.class);
            startActivity(intent);
        });
    }

    private void setupAdavance() {
        RippleView advance = findViewById(R.id.advance);
        CustomRippleView.getInstance().setOnclick(advance,v -> {
            Intent intent = new Intent(context,ActivityAdvance.class);
            startActivity(intent);
        });
    }

}

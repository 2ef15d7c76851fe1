/*
 * Gates entry to the app behind a fingerprint, pattern or PIN check, then starts ActivityMainNew2
 * once a check succeeds. onCreate first reads any stored lockout and picks one unlock view, and
 * each view's callbacks report back through startPreparingView on success or addFailureCount on
 * failure. The failureCount field is shared by all three views, and the fifth failure writes a
 * three-minute lockout into AppSetting that a later onCreate honours. Other screens can close this
 * activity or show an error on it by posting LockActivityEvent through EventBus.
 */
package quasanix.security.views.activity.lock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockView;

import me.kareluo.ui.PopLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.application.Global;
import quasanix.security.event.Actions;
import quasanix.security.event.LockActivityEvent;
import quasanix.security.services.SubService;
import quasanix.security.utils.VersionUtils;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.BaseActivity;
import quasanix.security.views.activity.Welcome.WelcomeActivity;
import quasanix.security.views.activity.main.ActivityMainNew2;
import quasanix.security.views.activity.safeMode.SafeModeAuthActivity;
import quasanix.security.views.activity.setting.themes.ThemeUtils;
import quasanix.security.views.ad.CustomAdView;

/**
 * 解锁activity
 */
public class LockActivity extends BaseActivity {

    private Context context;

    /**
     * Intent extra key holding CHECK_PASS or RESET_PASS; it is read in both onCreate and
     * startPinView, and CHECK_PASS is the default when the extra is absent.
     */
    public static final String MODEL_NAME = "model";
    private String TAG = this.getClass().getName();

    public static final int CHECK_PASS = 0;
    /**
     * With RESET_PASS, onCreate skips fingerprint and pattern and always opens the PIN view.
     */
    public static final int RESET_PASS = 1;

    private TextView pinMsg;
    // 正在启动， 禁止返回
    private boolean isStarting = false;

    /**
     * Failures across all unlock views on this activity instance; a new instance starts again from
     * zero, while the persisted lockout outlives it.
     */
    private int failureCount = 0;

    //显示广告的布局
    private CustomAdView customAdView;

    /**
     * Kept as a field so onDestroy can cancel a pending fingerprint scan.
     */
    private CustomFingerprintView customFingerprintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before any setContentView, so this comes first in
        // onCreate.
        noStatusBar();
        context = this;
        showWelcome();
        int model = getIntent().getIntExtra(MODEL_NAME, CHECK_PASS);

        //加载广告和全局配置
        setupAd();
        preLoad();

        // Registered before the lockout branch can return early, so the unregister in onDestroy
        // always has a matching registration.
        EventBus.getDefault().register(this);

        Intent intent = new Intent(LockActivity.this, SubService.class);
        // BIND_AUTO_CREATE creates SubService if needed and keeps it created while bound; both
        // callbacks do nothing.
        bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, BIND_AUTO_CREATE);


        // A false status means a lockout was recorded. Example: if it was stored 100000 ms ago,
        // that is less than 180000 ms, so only the failure screen is shown. At 200000 ms the
        // status is reset to true and unlocking goes ahead.
        if (!AppSetting.getAuthenticationStatus(context)) {
            if (System.currentTimeMillis() - AppSetting.getPasswordExceededTime(context) < 3 * 60 * 1000L) {
                startAuthenticationFailureView();
                return;
            } else {
                AppSetting.setAuthenticationStatus(context, true);
            }
        }

        // 启用了指纹解锁
        if (AppSetting.isFingerprintEnable(context) && model != RESET_PASS) {
            setFingerprintView();
            // 启用了图案解锁
        } else if (AppSetting.getIsEnablePattern(context) && !AppSetting.getPattern(context).isEmpty() && model != RESET_PASS) {
            // A pattern is used only if it is enabled and a stored pattern hash exists; otherwise
            // the code falls back to the PIN.
            startPatternView();
        } else {
            startPinView();
        }

        // 设置背景色
        setBackgroundAndIcon();
        // Both this call and setBackgroundAndIcon look up views by id, so they must run after one
        // of the start methods has set the layout.
        setupSafeMode();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // 正在启动,禁止直接返回
        if (isStarting) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (customFingerprintView != null) {
            customFingerprintView.cancel();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LockActivityEvent lockActivityEvent) {
        // Actions other than these two are ignored.
        switch (lockActivityEvent.getAction()) {
            // 结束事件
            case Actions.END_LOCK_ACTIVITY:
                finish();
                break;
            // 显示错误信息
            case Actions.SHOW_LOCK_TOAST:
                // This is the last case, so the missing break has no effect.
                CustomToast.showError(context, lockActivityEvent.getContent());
        }
    }

    /**
     * 创建显示欢迎activity
     */
    private void showWelcome() {
        // On first run the welcome screen opens and this activity finishes, though onCreate still
        // runs to the end.
        if (!AppSetting.hasShowWelcome(context)) {
            startActivity(new Intent(context, WelcomeActivity.class));
            finish();
        }
    }

    /**
     * 取消状态栏
     */
    private void noStatusBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    /**
     * 设置背景色和图标
     */
    private void setBackgroundAndIcon() {
       // Paints the root view with the normal colour of the theme stored as the main theme.
       findViewById(R.id.root_view).setBackgroundColor(ThemeUtils.getThemeByName(AppSetting.getMainTheme(context)).getColorPack().normal().asInt());
        ((ImageView) findViewById(R.id.activity_lock_pattern_icon)).setImageDrawable(getDrawable(R.drawable.icon_no_bg));
    }

    /**
     * 启动pin视图
     */
    private void startPinView() {
        // Also reached from the button on the pattern and fingerprint views, which replaces their
        // layout with the PIN layout.
        setContentView(R.layout.activity_lock_pin);
        int model = getIntent().getIntExtra(MODEL_NAME, CHECK_PASS);

        // 定义组件
        pinMsg = findViewById(R.id.lock_msg);
        PinLockView pinLockView = findViewById(R.id.pin_lock_view);
        IndicatorDots dots = findViewById(R.id.indicator_dots);
        pinLockView.attachIndicatorDots(dots);

        CustomPinLockView customPinLockView = new CustomPinLockView();
        customPinLockView.setContext(this).setModel(model).setInfoTextView(pinMsg).with(pinLockView).setIndicatorDots(dots).setOnFail(() -> {
            pinMsg.setText(getString(R.string.t11));
            pinMsg.setTextColor(context.getResources().getColor(R.color.error));
            addFailureCount();
            // Shows the tries left before lockout. For example, after the second failure it shows
            // 5 - 2 = 3.
            CustomToast.showWarning(getApplicationContext(), String.format(getString(R.string.t6), "" + (5 - failureCount)));
        }).setOnSuccess(() -> startPreparingView());
    }

    /**
     * 启动图案视图
     */
    private void startPatternView() {
        setContentView(R.layout.activity_lock_pattern);
        TextView pinText = findViewById(R.id.lock_msg);
        PatternLockView patternLockView = findViewById(R.id.pattern_lock_view);
        TextView pinBtn = findViewById(R.id.activity_lock_pattern_pin);
        // Lets the user give up on the pattern and enter the PIN instead.
        pinBtn.setOnClickListener(view -> {
            startPinView();
        });
        CustomPatternView patternView = new CustomPatternView();
        patternView.setPatternLockView(patternLockView).setContext(this).setOnSuccess(() -> {
            Log.d(TAG, "pattern collect");
            startPreparingView();
        }).setOnFail(() -> {
            pinText.setText(getText(R.string.t3));
            pinText.setTextColor(getResources().getColor(R.color.error));
            addFailureCount();
            CustomToast.showWarning(getApplicationContext(), String.format(getString(R.string.t6), "" + (5 - failureCount)));
        });

    }

    private void startAuthenticationFailureView() {
        setContentView(R.layout.activity_authentication_failure);
    }

    /**
     * 启动指纹视图
     */
    private void setFingerprintView() {
        setContentView(R.layout.activity_fingerprint);
        TextView infoView = findViewById(R.id.avaliable);
        infoView.setText("available : 3");
        TextView pinBtn = findViewById(R.id.activity_lock_pattern_pin);
        pinBtn.setOnClickListener(view -> {
            startPinView();
        });
        customFingerprintView = new CustomFingerprintView();
        customFingerprintView.setContext(this).setInfoView(infoView).setOnSuccess(() -> {
            startPreparingView();
        }).setOnFail(() -> {
            // Fingerprint failures add to the same counter as PIN and pattern failures.
            addFailureCount();
        }).build();

    }

    /**
     * 设置广告的布局
     */
    private void setupAd() {
        // An ad view is made when VersionUtils.isChinese is false or when checkPro is false.
        // Otherwise customAdView stays null, and startPreparingView goes straight to the main
        // screen.
        if (!VersionUtils.isChinese(context) || !VersionUtils.checkPro(context)) {
            customAdView = CustomAdView.with(context);
        }
        if (!VersionUtils.checkPro(context)) {
            customAdView = CustomAdView.with(context);
        }
    }

    /**
     * 预加载，即刚进入程序加载的东西
     * 1.全局配置的加载
     * 2.加载物品的存储尺寸
     */
    private void preLoad() {
        Global.initGlobalValues(context);
        Global.calculateStorageAsync(context);
    }

    private void startPreparingView() {
        // With no ad view, the code opens the main screen and closes the lock screen.
        if (customAdView == null) {
            context.startActivity(new Intent(context, ActivityMainNew2.class));
            finish();
            return;
        }
        //加载广告
        customAdView.loadAdmobAd();
        context.startActivity(new Intent(context, ActivityMainNew2.class));
    }

    private void addFailureCount() {
        failureCount++;
        Log.d(TAG, "当前错误次数 : " + failureCount);
        // True from the fifth failure onward.
        if (checkFailureCount()) {
            setWaitTime();
        }
    }

    private boolean checkFailureCount() {
        return failureCount >= 5;
    }

    private void setWaitTime() {
        // Persists the lockout so that the check in onCreate blocks a new instance. The limit is 3
        // * 60 * 1000 = 180000 ms, the same window onCreate tests against.
        AppSetting.setAuthenticationStatus(context, false);
        AppSetting.setPasswordExceededTime(context, System.currentTimeMillis());
        AppSetting.setPasswordExceededLimit(context, 3 * 60 * 1000);
        startAuthenticationFailureView();
    }

    private void setupSafeMode() {
        long time = AppSetting.getLastCrashTime(context);
        // The safe-mode entry appears only if a crash was recorded within the last 30000 ms; a
        // time of zero or less means no crash was recorded.
        if (time > 0 && System.currentTimeMillis() - time < 30 * 1000) {
            ConstraintLayout safe = findViewById(R.id.safe);
            safe.setVisibility(View.VISIBLE);
            safe.setOnClickListener(view -> {
                startActivity(new Intent(context, SafeModeAuthActivity.class));
                finish();
            });
            setupPopText();
        }
    }

    private void setupPopText() {
        PopLayout popLayout = findViewById(R.id.pop_text);
        popLayout.setSiteMode(2);
        // The tip is hidden by setting its height to 0, both here and in the two click handlers
        // below; its visibility is not changed.
        if (!AppSetting.getShowSafeModeInfo(context)) {
            ViewGroup.LayoutParams layoutParams = popLayout.getLayoutParams();
            layoutParams.height = 0;
            popLayout.setLayoutParams(layoutParams);
            return;
        }
        TextView doNotShow = findViewById(R.id.do_not_show_safe_info);
        doNotShow.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        doNotShow.setOnClickListener(view -> {
            // Turns the tip off for later launches, while close only hides it for now.
            AppSetting.setShowSafeModeInfo(context, false);
            ViewGroup.LayoutParams layoutParams = popLayout.getLayoutParams();
            layoutParams.height = 0;
            popLayout.setLayoutParams(layoutParams);
        });
        TextView close = findViewById(R.id.close_safe_info);
        close.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        close.setOnClickListener(view -> {
            ViewGroup.LayoutParams layoutParams = popLayout.getLayoutParams();
            layoutParams.height = 0;
            popLayout.setLayoutParams(layoutParams);
        });
    }
}

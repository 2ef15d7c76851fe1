/*
 * Shows a full-height progress screen with a HUD while an encrypt or decrypt job runs, driven by
 * EventBus messages. onCreate picks a determinate ring or an indeterminate spinner from the
 * intent's "type" extra, registers for events, sets the static isShowing flag and schedules an
 * interstitial ad. PROGRESS events move the ring, PROGRESS_SHOW_AD shows an ad, and
 * DISMISS_PROGRESS closes this screen together with any open ProgressOptionActivity. onDestroy
 * unregisters and clears isShowing, so the flag is true from creation until destruction.
 */
package quasanix.security.views.activity.progress;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.security.R;
import quasanix.security.application.SApplication;
import quasanix.security.event.Actions;
import quasanix.security.event.BaseEvent;
import quasanix.security.event.EventHelper;
import quasanix.security.utils.ScreenUtils;
import quasanix.security.utils.StringUtils;
import quasanix.security.views.ad.CustomAdView;

public class ProgressActivity extends AppCompatActivity {

    /**
     * Value of the "type" intent extra that selects the spinner style; an empty or missing type
     * selects the determinate ring instead.
     */
    public static String TYPE_SPIN_INDETERMINATE = "SPIN_INDETERMINATE";

    private Context context;
    private KProgressHUD hud;

    public static int ENCRYPT = 0;

    /**
     * Shared by all instances: set true at the end of onCreate and false in onDestroy.
     */
    public static boolean isShowing = false;

    public static int DECRYPT = 1;

    private String TAG = this.getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_progress);

        // Stretches the root to the screen height reported by ScreenUtils, falling back to 600
        // pixels when no screen info is available.
        ConstraintLayout root = findViewById(R.id.root);
        ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
        HashMap<String, Integer> screenInfo = ScreenUtils.getScreenInfo(this);
        if (screenInfo != null) {
            layoutParams.height = screenInfo.get("height");
        } else {
            layoutParams.height = 600;
        }

        ((SApplication)getApplication()).addActivity(this);

        // The "content" extra becomes the HUD label in either style.
        final String label = getIntent().getStringExtra("content");
        String type = getIntent().getStringExtra("type");
        getIntent().getBooleanExtra("opt", true);
        // A non-empty type other than TYPE_SPIN_INDETERMINATE creates no HUD, so hud stays null
        // and the PROGRESS and DISMISS_PROGRESS handlers skip their HUD steps, including finish().
        if (StringUtils.isEmpty(type)) {
            // Maximum of 100, so PROGRESS values act as percentages; not cancellable, so the HUD
            // cannot be dismissed on its own.
            hud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
                    .setLabel(label)
                    .setMaxProgress(100)
                    .setCancellable(false)
                    .show();
        } else {
            if (type.equals(TYPE_SPIN_INDETERMINATE)) {
                hud = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(label)
                        .setCancellable(false)
                        .setAnimationSpeed(1)
                        .setDimAmount(0.5f)
                        .show();
            }
        }
        context = this;
        // onDestroy unregisters through context, which holds this same instance.
        EventBus.getDefault().register(this);
        isShowing = true;

        showAd();
    }

    /**
     * Delivered on the main thread whichever thread posted the event, so HUD updates and finish()
     * run on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BaseEvent event) {
        switch (event.getAction()) {
            case Actions.PROGRESS_SHOW_AD:
                CustomAdView.showInterstitialAd();
                break;

            case Actions.PROGRESS:
                if (hud != null) {
                    // The event content is converted to an int and drawn against the max of 100;
                    // for example, content 42 fills the ring to 42 percent.
                    hud.setProgress(Integer.valueOf(event.getContent()));
                }
                break;

            case Actions.DISMISS_PROGRESS:
                Log.i(TAG, "关闭progress");
                if (hud != null) {
                    hud.dismiss();
                    finish();
                }

                // Also closes the options dialog, which adds itself to SApplication.activities;
                // this loop runs even when hud is null.
                for (Activity activity : SApplication.activities) {
                    if (activity instanceof ProgressOptionActivity) {
                        activity.finish();
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, " destroy progress activity");
        super.onDestroy();
        EventBus.getDefault().unregister(context);

        isShowing = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Log.d(TAG, "click back");
                // Leaving with back asks the service to show the encrypting notification, closes
                // the screen and returns false without calling super.
                if (ENCRYPT == 0) {
                    EventHelper.sendServiceEvent(Actions.SHOW_ENCRYPTING_NOTIFICATION);
                }
                finish();
                return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posts to the main looper with a 10 ms delay, so the ad is requested after onCreate returns;
     * it can be called from any thread.
     */
    public static void showAd() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> CustomAdView.showInterstitialAd(), 10);
    }

}

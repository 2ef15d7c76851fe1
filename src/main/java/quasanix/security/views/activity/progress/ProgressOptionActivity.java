/*
 * Shows a small screen over the progress screen that offers to keep the job running in the
 * background. Its button asks the service to show the encrypting notification, broadcasts
 * DISMISS_PROGRESS so ProgressActivity closes, and finishes this screen. It also finishes on any
 * DISMISS_PROGRESS it receives, and it adds itself to SApplication.activities so ProgressActivity
 * can finish it directly.
 */
package quasanix.security.views.activity.progress;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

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

public class ProgressOptionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_progress2);
        // Same height rule as ProgressActivity: the screen height, or 600 pixels without screen
        // info.
        ConstraintLayout root = findViewById(R.id.root);
        ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
        HashMap<String, Integer> screenInfo = ScreenUtils.getScreenInfo(this);
        if (screenInfo != null) {
            layoutParams.height = screenInfo.get("height");
        } else {
            layoutParams.height = 600;
        }

        // Touches outside the window do not close it, so it ends only through the button or a
        // dismissal event.
        setFinishOnTouchOutside(false);

        LinearLayout back_to_run_btn = findViewById(R.id.run_in_back);
        back_to_run_btn.setOnClickListener(v -> {
            Log.d("ProgressOptionActivity", "开始在后台运行");
            EventHelper.sendServiceEvent(Actions.SHOW_ENCRYPTING_NOTIFICATION);
            // Both ProgressActivity and this activity's own subscriber receive this event.
            EventHelper.sendEvent(Actions.DISMISS_PROGRESS);
            finish();
        });

        // Registered two ways: with EventBus for DISMISS_PROGRESS, and in the shared list that
        // ProgressActivity scans on dismissal.
        EventBus.getDefault().register(this);
        SApplication.activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BaseEvent event) {
        switch (event.getAction()) {
            case Actions.DISMISS_PROGRESS:
                finish();
                break;
        }
    }

}

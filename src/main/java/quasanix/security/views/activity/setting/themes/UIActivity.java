/*
 * Shows the appearance screen: a thumbnail switch and a theme grid built by ThemeSelector. Each
 * switch change saves the flag in AppSetting, shows a toast and sends Actions.REFRESH through
 * EventHelper. Picking a theme finishes this activity from inside ThemeSelector.
 */
package quasanix.security.views.activity.setting.themes;

import android.content.Context;
import android.os.Bundle;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.andexert.library.RippleView;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.event.Actions;
import quasanix.security.event.EventHelper;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.BaseActivity;
import quasanix.security.views.activity.widget.CustomRippleView;

public class UIActivity extends BaseActivity {

    private Context context;

    public String TAG = this.getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ui_setting);
        context = this;
        setupThumb();
        setupTheme();
        setupBack();
    }

    private void setupTheme() {
        RecyclerView recycleView = findViewById(R.id.theme_recycle);
        ThemeSelector.with(context).setRecycleView(recycleView);
    }

    private void setupThumb() {
        Switch thumbSwitch = findViewById(R.id.thumb);
        // The saved state is set before the listener is attached, so showing the screen does not
        // save, toast or send REFRESH.
        thumbSwitch.setChecked(AppSetting.getIsEnableThumb(context));
        thumbSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppSetting.setIsEnableThumb(context,isChecked);
            if(isChecked) {
                CustomToast.showSuccess(context,"Enabled thumbnail.");
            } else {
                CustomToast.showSuccess(context,"Disabled thumbnail.");
            }
            // REFRESH is sent on every toggle, in both directions.
            EventHelper.sendEvent(Actions.REFRESH);
        });
    }

    private void setupBack() {
        RippleView backBtn = findViewById(R.id.back);
        CustomRippleView.getInstance().setOnclick(backBtn,v -> {
            finish();
        });
    }

}

/*
 * Lets the user swap which of two app components is enabled,
 * quasanix.security.views.activity.normal or quasanix.security.views.activity.calendar, through
 * one switch. The switch starts from the flag in AppSetting, and toggling it calls changeIcon or
 * resetIcon before saving the new flag. Users without pro are shown a dialog instead, and nothing
 * is changed or saved. The back ripple just closes the screen.
 */
package quasanix.security.views.activity.camouflage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.andexert.library.RippleView;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.utils.VersionUtils;
import quasanix.security.views.CustomView.CustomDialog;
import quasanix.security.views.activity.BaseActivity;
import quasanix.security.views.activity.widget.CustomRippleView;
import quasanix.security.views.buy.ProActivity;

public class CamouflageActivity extends BaseActivity {

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camouflage);
        context = this;
        Switch camouflage = findViewById(R.id.camouflage_enable);
        // The checked state is set before the listener is attached, so restoring the saved value
        // triggers no change.
        camouflage.setChecked(AppSetting.isCamouflage(this));
        camouflage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // For users without pro, confirming the dialog opens ProActivity and closes this
                // screen.
                if (!VersionUtils.checkPro(context)){
                    CustomDialog.showConfirmWithCallback(context,"此功能仅限专业版用户，可以到设置里面订阅专业版哦~~", new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Intent intent = new Intent(context, ProActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    return;
                }
                if (isChecked){
                    changeIcon();
                    AppSetting.setIsCamouflage(context,true);
                    // Here this is the anonymous listener, so its class name is what gets logged.
                    Log.d("cam",this.getClass().getName());
                }else {
                    resetIcon();
                    AppSetting.setIsCamouflage(context,false);
                }
            }
        });
        RippleView back = findViewById(R.id.back);
        CustomRippleView.getInstance().setOnclick(back, v -> finish());
    }

    /**
     * Disables the normal component and enables the calendar one; the pro and non-pro branches do
     * the same thing. DONT_KILL_APP keeps the running process alive across the change.
     */
    private void changeIcon(){
        if (VersionUtils.checkPro(context)){
            PackageManager pm = getPackageManager();
            pm.setComponentEnabledSetting(new ComponentName(getBaseContext(), "quasanix.security.views.activity.normal"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(getBaseContext(), "quasanix.security.views.activity.calendar"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            return;
        }
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(getBaseContext(), "quasanix.security.views.activity.normal"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(getBaseContext(), "quasanix.security.views.activity.calendar"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Re-enables the normal component and disables the calendar one; the non-pro branch only does
     * the two steps in the opposite order.
     */
    private void resetIcon(){
        if (VersionUtils.checkPro(context)){
            PackageManager pm = getPackageManager();
            pm.setComponentEnabledSetting(new ComponentName(getBaseContext(), "quasanix.security.views.activity.normal"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(getBaseContext(), "quasanix.security.views.activity.calendar"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            return;
        }
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(getBaseContext(), "quasanix.security.views.activity.calendar"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(getBaseContext(), "quasanix.security.views.activity.normal"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}

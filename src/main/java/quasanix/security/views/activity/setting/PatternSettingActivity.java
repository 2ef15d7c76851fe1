/*
 * Pattern lock settings: a switch for pattern unlock and a button that opens PatternActivity to
 * create or change the pattern. The switch stores "enabled" only while a pattern exists and sends
 * UPDATE_LOCK_WAY. With no pattern it starts PatternActivity for a result with request code 0, and
 * onActivityResult stores the outcome and moves the switch to match.
 */
package quasanix.security.views.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.andexert.library.RippleView;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.event.Actions;
import quasanix.security.event.EventHelper;
import quasanix.security.views.activity.BaseActivity;
import quasanix.security.views.activity.lock.PatternActivity;
import quasanix.security.views.activity.widget.CustomRippleView;

/**
 * 手势设置
 */

public class PatternSettingActivity extends BaseActivity {


    private Switch enablePatternSW ;
    private RippleView changePatternBTN ;
    private Context context ;
    private String TAG = getClass().getName() ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_pattern);
        context = this ;

        enablePatternSW = findViewById(R.id.activity_setting_pattern_enable) ;
        changePatternBTN = findViewById(R.id.activity_setting_pattern_change) ;

        // The stored value is applied before the listener is attached, so it does not trigger a
        // save or an event.
        enablePatternSW.setChecked(AppSetting.getIsEnablePattern(this));
        enablePatternSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    Log.d(TAG,"enable pattern");
                }else{
                    Log.d(TAG,"disable pattern");
                }
                // Enabling takes effect only while a pattern is stored; with none, onActivityResult
                // saves it once a new pattern has been drawn.
                AppSetting.setIsEnablePattern(context,isChecked && !AppSetting.getPattern(context).isEmpty());
                EventHelper.sendEvent(Actions.UPDATE_LOCK_WAY);

                // pattern为空
                if(isChecked && AppSetting.getPattern(context).isEmpty()) {
                    Intent intent = new Intent(context, PatternActivity.class);
                    intent.putExtra("message", "new pattern");
                    intent.putExtra("model", PatternActivity.NEW_PATTERN);
                    startActivityForResult(intent, 0);
                }
            }
        });

        CustomRippleView.getInstance().setOnclick(changePatternBTN,v->{
                Intent intent = new Intent(context, PatternActivity.class) ;

                // 新的pattern
                if(AppSetting.getPattern(context).isEmpty()){
                    intent.putExtra("message","new pattern");
                    intent.putExtra("model", PatternActivity.NEW_PATTERN);
                }
                // 旧的pattern
                else{
                    intent.putExtra("message","draw your old pattern");
                    intent.putExtra("model", PatternActivity.CHANGE_PATTERN);
                }
                startActivity(intent);
            });

    }

    // A new pattern drawn turns pattern unlock on; otherwise the switch goes back off.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            // On SET_OK, true is stored, and the switch is already checked, so setChecked does not
            // call the listener. Any other result stores false, and setChecked(false) then runs
            // the listener, which stores false again and sends UPDATE_LOCK_WAY a second time.
            AppSetting.setIsEnablePattern(context, resultCode == PatternActivity.SET_OK);
            EventHelper.sendEvent(Actions.UPDATE_LOCK_WAY);
            enablePatternSW.setChecked(resultCode == PatternActivity.SET_OK);
        }
    }
}

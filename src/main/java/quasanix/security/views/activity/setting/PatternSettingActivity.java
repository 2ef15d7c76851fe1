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

        enablePatternSW = (Switch)findViewById(R.id.activity_setting_pattern_enable) ;
        changePatternBTN = (RippleView)findViewById(R.id.activity_setting_pattern_change) ;

        enablePatternSW.setChecked(AppSetting.getIsEnablePattern(this));
        enablePatternSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    Log.d(TAG,"enable pattern");
                }else{
                    Log.d(TAG,"disable pattern");
                }
                // The flag is saved and event 14 sent before the pattern check. Enabling therefore
                // takes effect even while no pattern is stored.
                AppSetting.setIsEnablePattern(context,isChecked);
                EventHelper.sendEvent(14);

                // pattern为空
                if(AppSetting.getPattern(context).isEmpty()) {
                    Intent intent = new Intent(context, PatternActivity.class);
                    intent.putExtra("message", "new pattern");
                    intent.putExtra("model", 0);
                    // Started without a request code, so this screen is not told whether a pattern
                    // was drawn.
                    startActivity(intent);
                }
            }
        });

        CustomRippleView.getInstance().setOnclick(changePatternBTN,v->{
                Intent intent = new Intent(context, PatternActivity.class) ;

                // 新的pattern
                if(AppSetting.getPattern(context).isEmpty()){
                    intent.putExtra("message","new pattern");
                    intent.putExtra("model",0);
                }
                // 旧的pattern
                else{
                    intent.putExtra("message","draw your old pattern");
                    intent.putExtra("model",1);
                }
                startActivity(intent);
            });

    }
}

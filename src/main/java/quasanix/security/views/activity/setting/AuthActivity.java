/*
 * Authentication settings. The screen shows whether a pattern is stored, opens LockActivity in
 * RESET_PASS mode to reset the password, and holds switches for pattern unlock and fingerprint
 * unlock. Both switch states are stored in AppSetting, and pattern changes also send
 * UPDATE_LOCK_WAY. Turning pattern unlock on with no stored pattern opens PatternActivity with
 * request code 0, and onActivityResult moves the switch according to the result.
 */
package quasanix.security.views.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Switch;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.event.Actions;
import quasanix.security.event.EventHelper;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.BaseActivity;
import quasanix.security.views.activity.lock.LockActivity;
import quasanix.security.views.activity.lock.PatternActivity;
import quasanix.security.views.activity.widget.CustomRippleView;

/**
 * 认证设置
 */

public class AuthActivity extends BaseActivity {

    private Context context ;
    private Switch enablePattern ;
    private TextView isSetPattern ;
    private String TAG = getClass().getName() ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);

        context = this ;

        isSetPattern = findViewById(R.id.is_set_pattern) ;
        // The label depends on whether a pattern is stored. It is set only in onCreate, so it does
        // not change while this screen stays open.
        if(AppSetting.getPattern(context).isEmpty()){
            isSetPattern.setText(getString(R.string.t206));
        }else{
            isSetPattern.setText(getString(R.string.t205));
        }

        RippleView back = findViewById(R.id.back) ;
        CustomRippleView.getInstance().setOnclick(back,v -> finish());

        // reset登录密码
        RippleView resetBtn = findViewById(R.id.setting_activity_reset_pass) ;
        CustomRippleView.getInstance().setOnclick(resetBtn,v -> {
            Intent intent = new Intent(context,LockActivity.class) ;
            intent.putExtra(LockActivity.MODEL_NAME, LockActivity.RESET_PASS);
            startActivity(intent);
        });

        // 开启手势密码
        enablePattern = findViewById(R.id.enable_pattern);
        // The stored value is applied before the listener is attached, so it triggers no save or
        // event.
        enablePattern.setChecked(AppSetting.getIsEnablePattern(this));
        enablePattern.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){ // 开启手势密码
                Log.d(TAG,"enable pattern");
                // 没设置
                if(AppSetting.getPattern(context).isEmpty()){
                    Intent intent = new Intent(context, PatternActivity.class) ;
                    intent.putExtra("message","new pattern");
                    intent.putExtra("model", PatternActivity.NEW_PATTERN);
                    startActivityForResult(intent,0);
                }

            }else{ // 禁用
                Log.d(TAG,"disable pattern");
            }
            // The state is saved and UPDATE_LOCK_WAY is sent in both directions, including while
            // the new-pattern screen is still opening; onActivityResult adjusts the switch
            // afterwards.
            AppSetting.setIsEnablePattern(context,isChecked);
            EventHelper.sendEvent(Actions.UPDATE_LOCK_WAY);
        });

        // 重设手势密码
        RippleView resetPatternBTN = findViewById(R.id.setting_activity_reset_pattern) ;
        CustomRippleView.getInstance().setOnclick(resetPatternBTN,v->{
            Intent intent = new Intent(context, PatternActivity.class) ;

            // 新的pattern
            if(AppSetting.getPattern(context).isEmpty()){
                intent.putExtra("message","new pattern");
                intent.putExtra("model", PatternActivity.NEW_PATTERN);
            }
            // 旧的pattern
            else{
                intent.putExtra("message",getString(R.string.t199));
                intent.putExtra("model", PatternActivity.CHANGE_PATTERN);
            }
            startActivity(intent);
        });

        // 开启指纹
        Switch enableFingerSW = findViewById(R.id.enable_fingerprint) ;
        enableFingerSW.setChecked(AppSetting.isFingerprintEnable(context));
        // Turning the switch on checks, in order, that fingerprint is enabled, that hardware is
        // present and that a fingerprint is registered, and the first check that fails shows its
        // warning. Example: with no registered fingerprint, result stays false, false is saved,
        // and setChecked(false) re-enters the listener with b false. That pass saves false again,
        // and the second setChecked(false) changes nothing, so the recursion stops.
        enableFingerSW.setOnCheckedChangeListener((v,b)->{
            boolean result = false; //最终结果
            if (b) {
                FingerprintIdentify fingerprintIdentify = new FingerprintIdentify(context);
                if (!fingerprintIdentify.isFingerprintEnable()) {
                    CustomToast.showWarning(getApplicationContext(),getString(R.string.t77));
                } else if (!fingerprintIdentify.isHardwareEnable()) {
                    CustomToast.showWarning(getApplicationContext(),getString(R.string.t78));
                } else if (!fingerprintIdentify.isRegisteredFingerprint()) {
                    CustomToast.showWarning(getApplicationContext(),getString(R.string.t79));
                } else {
                    // 改成指纹识别
                    result = true ;
                }
            }
            AppSetting.setFingerprintEnable(context,result);
            enableFingerSW.setChecked(result);

        });



    }

    // 手势密码更改界面返回的数据
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 comes only from the enable-pattern switch. On SET_OK the switch is
        // already on, so setChecked(true) does not call the listener. On SET_CANCEL,
        // setChecked(false) calls the listener with false, which saves pattern unlock as disabled
        // and sends UPDATE_LOCK_WAY. Other result codes leave the switch as it is.
        if(requestCode == 0){
            // 新的密码
            if(resultCode == PatternActivity.SET_OK){
                CustomToast.showSuccess(this,getString(R.string.t198));
                enablePattern.setChecked(true);
            }
            // 失败 重新绘制
            else if(resultCode == PatternActivity.SET_CANCEL){
                CustomToast.showWarning(this,getString(R.string.t197));
                enablePattern.setChecked(false);
            }
        }
    }
}

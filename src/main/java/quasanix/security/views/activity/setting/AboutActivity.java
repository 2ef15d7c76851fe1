/*
 * Shows the installed version name and a PRO or FREE badge chosen by VersionUtils.checkPro, and
 * turns test mode on through AppSetting once the version text has been tapped ten times.
 */
package quasanix.security.views.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.matrixxun.starry.badgetextview.MaterialBadgeTextView;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.utils.APKVersionCodeUtils;
import quasanix.security.utils.VersionUtils;
import quasanix.security.views.activity.BaseActivity;

/**
 * 关于界面
 * <p>
 * 版本号
 * 版本类型
 */

public class AboutActivity extends BaseActivity {

    private Context context ;
    /**
     * Tap counter for the version text. It is only ever incremented here, so it keeps counting for
     * as long as this screen lives.
     */
    private int flag = 0 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        context = this ;

        TextView tv = findViewById(R.id.activity_about_ver) ;
        tv.setText(APKVersionCodeUtils.getVerName(this));
        // 连续点击版本号10次开启测试模式
        tv.setOnClickListener(v -> {
            flag ++ ;
            // From the tenth tap on (flag = 10, 11, …), each further tap stores the test flag as
            // true again.
            if(flag >= 10){
                AppSetting.setTestFlag(context,true);
            }
        });

        // 版本类型
        MaterialBadgeTextView badge = findViewById(R.id.permission_count) ;
        if (VersionUtils.checkPro(this)) {
            badge.setText("PRO");
        } else {
            badge.setText("FREE");
        }
    }
}

/*
 * Shows the free-crypt entry screen with two choices. The encrypt button opens
 * EncryptStepActivity, the decrypt button opens DecryptStepActivity, and the back button closes
 * this screen. Each button gets its click action through the shared CustomRippleView instance
 * rather than a plain listener.
 */
package quasanix.security.views.activity.freeCrypt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.andexert.library.RippleView;

import quasanix.security.R;
import quasanix.security.views.activity.BaseActivity;
import quasanix.security.views.activity.freeCrypt.decrypt.DecryptStepActivity;
import quasanix.security.views.activity.freeCrypt.encrypt.EncryptStepActivity;
import quasanix.security.views.activity.widget.CustomRippleView;

/**
 * <p>
 *     自由定向加密主界面（两个选项，加密和解密）
 * </p>
 */

public class FreeCryptActivity extends BaseActivity {

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_crypt);
        // The activity keeps itself as the context that the click lambdas below use to build their
        // intents.
        context = this;
        //加密按钮监听
        RippleView encryptRippleView = findViewById(R.id.encrypt);
        CustomRippleView.getInstance().setOnclick(encryptRippleView, view -> {
            startActivity(new Intent(context,EncryptStepActivity.class));
        });
        //解密按钮监听
        RippleView decryptRippleView = findViewById(R.id.decrypt);
        CustomRippleView.getInstance().setOnclick(decryptRippleView, view -> {
            startActivity(new Intent(context, DecryptStepActivity.class));
        });
        //返回
        RippleView back = findViewById(R.id.back);
        CustomRippleView.getInstance().setOnclick(back, view -> {
            // Only this screen is finished; the step activities started above run as separate
            // screens.
            finish();
        });
    }

}

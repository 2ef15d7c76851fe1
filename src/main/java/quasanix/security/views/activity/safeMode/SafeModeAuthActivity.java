/*
 * Asks for a PIN before opening SafeModeActivity. When the PIN view reports a complete entry, the
 * PIN is hashed with MD5.encryptStr and compared with the hash stored in DBUtils.getPass(). On a
 * match the safe mode list opens and this screen closes; otherwise an error message is shown in
 * the error color. The PIN view is cleared after every attempt.
 */
package quasanix.security.views.activity.safeMode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;

import java.security.NoSuchAlgorithmException;

import quasanix.security.R;
import quasanix.security.core.MD5;
import quasanix.security.db.DBUtils;
import quasanix.security.views.activity.BaseActivity;

public class SafeModeAuthActivity extends BaseActivity {

    private Context context;
    private String TAG = this.getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Full screen with no title bar; both are set before setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context = this;

        setContentView(R.layout.activity_lock_safe_mode);

        final PinLockView pinLockView = findViewById(R.id.pin_lock_view);
        final TextView pinMsg = findViewById(R.id.lock_msg);
        pinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                Log.i(TAG, "pin 输入完毕");

                String dpin = "";
                // If the digest algorithm is unavailable, the exception is only printed and dpin
                // keeps its initial value.
                try {
                    dpin = MD5.encryptStr(pin);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }

                if (dpin.equals(DBUtils.getPass().getMD5())) {
                    startActivity(new Intent(context, SafeModeActivity.class));
                    // Removes the prompt from the back stack, so pressing back in the list does
                    // not return to it.
                    finish();
                } else {
                    pinMsg.setText("pin incorrect");
                    pinMsg.setTextColor(getResources().getColor(R.color.error));
                }

                // Runs on both outcomes, so a wrong entry can be retried right away.
                pinLockView.resetPinLockView();
            }

            @Override
            public void onEmpty() {
                Log.d(TAG, "Pin empty");
            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {
            }
        });

        // Dots showing how many digits have been entered
        IndicatorDots mIndicatorDots = findViewById(R.id.indicator_dots);
        pinLockView.attachIndicatorDots(mIndicatorDots);
    }

}

/*
 * Starts fingerprint identification as soon as the screen is created and reports the outcome
 * through the listener callbacks. A mismatch shows the remaining attempt count in a text view. A
 * failure shows a toast asking for the PIN. A match is only logged. Identification is cancelled in
 * onDestroy.
 */
package quasanix.security.views.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;
import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

import quasanix.security.R;
import quasanix.security.views.CustomView.CustomToast;

/**
 * 指纹识别页面
 */
public class FingerprintActivity extends BaseActivity {
    private String TAG = getClass().getName();
    private Context context;
    private TextView avaliable;
    private FingerprintIdentify fingerprintIdentify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint);
        context = this;

        avaliable = findViewById(R.id.avaliable);
        fingerprintIdentify = new FingerprintIdentify(this);
        // The first argument is the library's maximum number of attempts; onNotMatch reports how
        // many are left, for example 2 after the first wrong finger.
        fingerprintIdentify.startIdentify(3, new BaseFingerprint.IdentifyListener() {
            @Override
            public void onSucceed() {
                Log.d(TAG, "fingerprint success");
            }

            @Override
            public void onNotMatch(int availableTime) {
                Log.d(TAG, "fingerprint not match , available time : " + availableTime);
                avaliable.setText("available : " + availableTime);
            }

            @Override
            public void onFailed(boolean isDeviceLocked) {
                // The same toast is shown whether or not isDeviceLocked is true.
                CustomToast.showWarning(getApplicationContext(), "Please use pin to unlock.");
            }

            @Override
            public void onStartFailedByDeviceLocked() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this cancel, identification started in onCreate would keep running after the
        // activity is gone.
        fingerprintIdentify.cancelIdentify();
    }
}

/*
 * Wraps FingerprintIdentify for the lock screen behind a chained setup. The caller sets the
 * activity, the success and failure callbacks and an info TextView, then calls build to start
 * identification and cancel to stop it. A match vibrates and calls the success callback. Each
 * non-matching touch shows a warning, shows the remaining attempts and calls the failure callback.
 * All setters must run before build, because the listener uses these fields.
 */
package quasanix.security.views.activity.lock;

import android.app.Activity;
import android.util.Log;
import android.widget.TextView;

import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;
import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

import quasanix.security.R;
import quasanix.security.utils.VibrateUtils;
import quasanix.security.views.CustomView.CustomToast;

public class CustomFingerprintView {

    private String TAG = "CustomFingerprintView";

    private Activity context;
    private SuccessCallBack successCallBack;
    private FailCallBack failCallBack;

    private TextView available;
    private FingerprintIdentify fingerprintIdentify;

    public CustomFingerprintView setContext(Activity context) {
        this.context = context;
        return this;
    }

    public CustomFingerprintView setOnSuccess(SuccessCallBack successCallBack) {
        this.successCallBack = successCallBack;
        return this;
    }

    public CustomFingerprintView setOnFail(FailCallBack failCallBack) {
        this.failCallBack = failCallBack;
        return this;
    }

    public CustomFingerprintView setInfoView(TextView textView) {
        available = textView;
        return this;
    }


    /**
     * Each call creates a new FingerprintIdentify and replaces the stored reference, so cancel
     * stops only the most recent one.
     */
    public void build() {
        // allow up to 3 attempts
        fingerprintIdentify = new FingerprintIdentify(context);
        fingerprintIdentify.startIdentify(3, new BaseFingerprint.IdentifyListener() {
            @Override
            public void onSucceed() {
                Log.d(TAG, "fingerprint success");
                VibrateUtils.vibrateShort(context);
                successCallBack.onSuccess();
            }

            @Override
            public void onNotMatch(int availableTimes) {
                // availableTimes is the remaining count reported by the library, shown directly in
                // the info view.
                Log.d(TAG, "fingerprint not match , available time : " + availableTimes);
                CustomToast.showWarning(context, context.getString(R.string.t4));
                available.setText("available : " + availableTimes);
                failCallBack.onFail();
            }

            @Override
            public void onFailed(boolean isDeviceLocked) {
                CustomToast.showWarning(context, context.getString(R.string.t5));
                available.setText("available : " + 0);

            }

            @Override
            public void onStartFailedByDeviceLocked() {
            }
        });
    }

    /**
     * Does nothing if build has not run yet.
     */
    public void cancel() {
        if (fingerprintIdentify != null) {
            fingerprintIdentify.cancelIdentify();
        }
    }

    /**
     * Package-private, so only classes in the lock package can supply these callbacks.
     */
    interface SuccessCallBack {
        void onSuccess();
    }

    interface FailCallBack {
        void onFail();
    }

}

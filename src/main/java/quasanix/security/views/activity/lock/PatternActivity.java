/*
 * Records a new unlock pattern, or changes one after checking the old pattern, and stores it as an
 * MD5 string in AppSetting. In NEW_PATTERN mode the first drawing is held in md5Pass and the
 * second must match it. A match saves the pattern and finishes with SET_OK, and a mismatch clears
 * md5Pass to start over. In CHANGE_PATTERN mode a drawing that matches the stored pattern switches
 * the model to NEW_PATTERN. Pressing back finishes with SET_CANCEL.
 */
package quasanix.security.views.activity.lock;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;

import java.util.List;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.BaseActivity;

public class PatternActivity extends BaseActivity {
    /**
     * NEW_PATTERN and CHANGE_PATTERN are values of the "model" extra, while SET_OK and SET_CANCEL
     * are result codes passed to setResult.
     */
    public static final int NEW_PATTERN = 0;
    public static final int CHANGE_PATTERN = 1;
    public static final int SET_OK = 2;
    public static final int SET_CANCEL = 3;

    private Context context;
    private PatternLockView patternLockView;
    private TextView pinBtn;

    private String message;
    private TextView messageTV;

    private int model;
    /**
     * An empty value means no first drawing has been taken yet in NEW_PATTERN mode.
     */
    private String md5Pass = "";

    private String TAG = this.getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_lock_pattern);

        context = this;

        message = getIntent().getStringExtra("message");
        model = getIntent().getIntExtra("model", NEW_PATTERN);

        messageTV = findViewById(R.id.lock_msg);
        messageTV.setText(message);
        patternLockView = findViewById(R.id.pattern_lock_view);
        patternLockView.addPatternLockListener(new PatternLockViewListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {

            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                // Both drawings are hashed with the same patternToMD5 call, so comparing the
                // strings compares the patterns.
                if (model == NEW_PATTERN) {
                    if (md5Pass.isEmpty()) {
                        messageTV.setText(getString(R.string.t203));
                        md5Pass = PatternLockUtils.patternToMD5(patternLockView, pattern);
                    } else if (PatternLockUtils.patternToMD5(patternLockView, pattern).equals(md5Pass)) {
                        Log.d(TAG, "pattern ok , save to setting");
                        AppSetting.setPattern(context, md5Pass);
                        setResult(SET_OK);
                        finish();
                    } else {
                        Log.d(TAG, "两次pattern不一致");
                        CustomToast.showWarning(getApplicationContext(), getString(R.string.t201));
                        messageTV.setText(getString(R.string.t200));
                        md5Pass = "";
                    }
                }
                if (model == CHANGE_PATTERN) {
                    // The old pattern is checked only while the label still shows string t199;
                    // once the old pattern is confirmed, the label changes to t200.
                    if (getString(R.string.t199).equals(messageTV.getText().toString())) {
                        if (PatternLockUtils.patternToMD5(patternLockView, pattern).equals(AppSetting.getPattern(context))) {
                            messageTV.setText(getString(R.string.t200));
                            patternLockView.clearPattern();
                            // The new-pattern branch sits above and has already been skipped for
                            // this drawing, so the next drawing becomes the first of the two new
                            // ones.
                            model = NEW_PATTERN;
                            md5Pass = "";
                        } else {
                            CustomToast.showWarning(getApplicationContext(), getString(R.string.t202));
                        }
                    }
                }
                // The pattern is cleared after every drawing, whether it matched or not.
                patternLockView.clearPattern();
            }

            @Override
            public void onCleared() {

            }
        });

        pinBtn = findViewById(R.id.activity_lock_pattern_pin);
        // The layout is shared with the lock screen; its switch-to-PIN button has no use here.
        pinBtn.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onBackPressed() {
        setResult(SET_CANCEL);
        finish();
    }
}

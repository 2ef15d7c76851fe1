/*
 * Runs the encryption stepper and carries out the encryption once it completes. onCreate clears
 * the shared Values fields, attaches MyStepperAdapter and subscribes this activity to EventBus.
 * When the last step completes, onCompleted checks that the steps left a file path and password in
 * Values, prepares the output folder and a file named after the chosen file plus ".sc", and runs
 * Aes.startEncrypt on a worker thread. Results come back as BaseEvent actions on the main thread.
 * The subscription made in onCreate is removed in onDestroy.
 */
package quasanix.security.views.activity.freeCrypt.encrypt;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;
import com.wangjie.androidbucket.security.des3.Base64;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.security.R;
import quasanix.security.core.Aes;
import quasanix.security.core.MD5;
import quasanix.security.event.Actions;
import quasanix.security.event.BaseEvent;
import quasanix.security.event.EventHelper;
import quasanix.security.utils.StringUtils;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.BaseActivity;
import quasanix.security.views.activity.freeCrypt.MyStepperAdapter;
import quasanix.security.views.activity.freeCrypt.Values;

public class EncryptStepActivity extends BaseActivity implements StepperLayout.StepperListener {

    /**
     * External storage root plus a fixed folder. Both the folder creation and the output file path
     * are built from this value, while the success toast spells the same relative folder out as
     * literal text, so the two must change together.
     */
    private String targetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quasanix.security/encryptedFiles";

    /**
     * Always this activity. It is used for toasts, as the EventBus subscriber and as the context
     * handed to Aes from the worker thread.
     */
    private Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_step_main);
        context = this;
        // The steps start empty: nothing chosen or typed in an earlier run counts.
        Values.FILE_NAME = null;
        Values.FILE_PATH = null;
        Values.PASS = null;
        StepperLayout mStepperLayout = findViewById(R.id.stepperLayout);

        mStepperLayout.setAdapter(new MyStepperAdapter(getSupportFragmentManager(), this));

        // Routes completion and step callbacks of the stepper to this activity's StepperListener
        // methods.
        mStepperLayout.setListener(this);
        // 注册该EventBus
        EventBus.getDefault().register(context);
    }

    /**
     * MAIN delivery matters because FREE_ENCRYPT_FAILURE is posted from the worker thread in
     * onCompleted, while this handler shows toasts and calls finish.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BaseEvent event) {
        // 30: encryption finished
        if (event.getAction() == Actions.FREE_ENCRYPT_SUCCESS) {
            // Values.FILE_NAME is read for the message before it is cleared below, so this order
            // must stay.
            CustomToast.showSuccess(context, "File path : /quasanix.security/encryptedFiles/" + Values.FILE_NAME + ".sc");
            Values.FILE_NAME = null;
            Values.FILE_PATH = null;
            Values.PASS = null;
            finish();
        }
        // 31: encryption failed
        if (event.getAction() == Actions.FREE_ENCRYPT_FAILURE) {
            CustomToast.showWarning(context, getString(R.string.t_error));
        }
    }

    @Override
    public void onCompleted(View completeButton) {
        Log.d("EncryptStepActivity", "步骤完成");
        // Each check returns early with a warning, leaving the stepper open so the user can go
        // back. FILE_PATH is only set by step one's picker result.
        if (StringUtils.isEmpty(Values.FILE_PATH)) {
            CustomToast.showWarning(context, "No file selected.");
            return;
        }
        if (StringUtils.isEmpty(Values.PASS)) {
            CustomToast.showWarning(context, "Password is empty.");
            return;
        }

        Log.d("EncryptStepActivity", "开始定向加密");

        // 目标路径
        File targetFile = new File(targetPath);
        // mkdirs also creates missing parent folders; its result is not checked.
        if (!targetFile.exists()) {
            targetFile.mkdirs();
        }
        // If FILE_NAME is "report.pdf", this is targetPath + "/report.pdf.sc". An existing file
        // with that name is reused, and a failed createNewFile is only logged.
        File cryptFile = new File(targetPath + "/" + Values.FILE_NAME + ".sc");
        if (!cryptFile.exists()) {
            try {
                cryptFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 开始定向加密
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The key bytes come from the password's MD5.encryptStr result passed through
                    // Base64.decode. Values is read when the thread runs, and any exception is
                    // turned into a FREE_ENCRYPT_FAILURE event.
                    Aes.startEncrypt(
                            Base64.decode(MD5.encryptStr(Values.PASS)),
                            context,
                            Values.FILE_PATH,
                            targetPath + "/" + Values.FILE_NAME + ".sc");
                } catch (Exception e) {
                    e.printStackTrace();
                    EventHelper.sendEvent(Actions.FREE_ENCRYPT_FAILURE);
                }
            }
        }).start();
    }

    /**
     * Verification errors, step changes and return from the first step have no handling here.
     */
    @Override
    public void onError(VerificationError verificationError) {

    }

    @Override
    public void onStepSelected(int newStepPosition) {

    }

    @Override
    public void onReturn() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate (context is this), so no events reach a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

}

/*
 * Runs the decryption stepper. The two steps from DecryptStepAdapter collect a file and a password
 * into the static Values fields. onCompleted checks those fields, prepares an output file in a
 * decryptedFiles directory on external storage, and starts Aes.startDecrypt on a background
 * thread. Results come back as EventBus events, which onMessageEvent handles on the main thread.
 * The activity registers with EventBus in onCreate and unregisters in onDestroy, so it only
 * receives events while it exists.
 */
package quasanix.security.views.activity.freeCrypt.decrypt;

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
import quasanix.security.views.activity.freeCrypt.Values;

/**
 * <p>
 *     自由定向解密的步骤条
 * </p>
 */

public class DecryptStepActivity extends BaseActivity implements StepperLayout.StepperListener {

    private Context context;
    /**
     * The output directory is built once, when the activity object is created, from the external
     * storage root.
     */
    private String targetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quasanix.security/decryptedFiles";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_step_main);
        context = this;
        // The steps start empty: nothing chosen or typed in an earlier run counts.
        Values.FILE_NAME = null;
        Values.FILE_PATH = null;
        Values.PASS = null;
        StepperLayout stepperLayout = findViewById(R.id.stepperLayout);
        DecryptStepAdapter decryptStepAdapter = new DecryptStepAdapter(getSupportFragmentManager(),this);
        stepperLayout.setAdapter(decryptStepAdapter);
        // The activity is its own stepper listener, so pressing the stepper's complete button
        // leads to onCompleted.
        stepperLayout.setListener(this);
        //注册EventBus
        EventBus.getDefault().register(context);
    }

    /**
     * This runs on the main thread because it shows toasts and may finish the activity, while the
     * failure event is sent from the decrypt thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BaseEvent msg) {
        switch (msg.getAction()) {
            // 解密线程完成
            case Actions.FREE_ENCRYPT_SUCCESS:
                // The toast shows only the directory relative to the storage root, not the full
                // output path.
                CustomToast.showSuccess(context,"File path : " + "/quasanix.security/decryptedFiles.");
                finish();
                break;
            // 密码错误或文件损坏
            case Actions.FREE_ENCRYPT_FAILURE:
                CustomToast.showWarning(context,"Password incorrect or file damaged.");
                // On failure the screen stays open, so the user can pick another file or retype
                // the password and complete again.
                break;
            default:
                break;
        }
    }

    @Override
    public void onCompleted(View completeButton) {
        Log.d("EncryptStepActivity","步骤完成");
        // The checks run in a fixed order: file, then password, then name. FILE_NAME is set
        // together with FILE_PATH in DecryptStepOne, so the name is examined only once a file has
        // been picked.
        if (StringUtils.isEmpty(Values.FILE_PATH)){
            CustomToast.showWarning(context,"No file selected.");
            return;
        }
        if (StringUtils.isEmpty(Values.PASS)){
            CustomToast.showWarning(context,"Password is empty.");
            return;
        }
        // The name only has to contain ".sc" somewhere. For example, "photo.sc.jpg" passes.
        if (!checkIsEncryptedFile(Values.FILE_NAME)){
            CustomToast.showWarning(context,"This file is not security encrypted file.");
            return;
        }

        Log.d("EncryptStepActivity","开始定向解密");


        //创建即将解密的文件目录
        checkPathExist(targetPath);
        // The output keeps the picked name minus ".sc". For example, "photo.sc.jpg" becomes
        // targetPath + "/photo.jpg".
        File targetFile = new File(targetPath + "/" + removeScSuffix(Values.FILE_NAME));
        // An existing file with that name is not recreated here. Only a failure to create a
        // missing one aborts, with an error toast.
        if (!targetFile.exists()){
            try {
                targetFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                CustomToast.showWarning(context, getString(R.string.t_error));
                return;
            }
        }

        // Decryption runs off the main thread. Any exception is reported as FREE_ENCRYPT_FAILURE,
        // which onMessageEvent turns into a warning toast.
        new Thread(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        // The key bytes come from the MD5 string of the password, decoded as
                        // Base64. Values are read when the thread runs, not when it is created.
                        Aes.startDecrypt(Base64.decode(MD5.encryptStr(Values.PASS)), context,
                                Values.FILE_PATH,targetPath + "/" + removeScSuffix(Values.FILE_NAME));
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventHelper.sendEvent(Actions.FREE_ENCRYPT_FAILURE);
                    }
                }
            }
        ).start();
    }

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
        // This matches the register call in onCreate, so the bus stops delivering events to this
        // finished activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Creates the directory and any missing parents only when nothing exists at that path.
     */
    private void checkPathExist(String path){
        File file= new File(path);
        if  (!file.exists()  && !file .isDirectory())
        {
            file.mkdirs();
        }
    }

    //把 ".sc.正常文件后缀" 替换成"正常文件后缀"
    private String removeScSuffix(String name){
        // Callers reach this only after checkIsEncryptedFile has found ".sc", so index is never
        // -1. Tracing "a.sc.txt": index is 1, so "a" + ".txt" gives "a.txt".
        int index = name.lastIndexOf(".sc");
        return name.substring(0, index) + name.substring(index + 3);
    }

    private boolean checkIsEncryptedFile(String fileName){
        return fileName.contains(".sc");
    }

}

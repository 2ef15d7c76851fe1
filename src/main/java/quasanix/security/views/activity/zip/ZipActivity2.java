/*
 * Hosts the two-step zip wizard and builds the encrypted archive. The steps write the password,
 * name and file list into Global. onCompleted checks these values, opens an indeterminate
 * ProgressActivity and zips on a worker thread. Results go as ZipToastEvent through EventBus to
 * onMessageEvent on the main thread, and an Actions.DISMISS_PROGRESS event sent through
 * EventHelper closes the progress screen. Files picked in step two come back here through
 * onActivityResult.
 */
package quasanix.security.views.activity.zip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.security.R;
import quasanix.security.event.Actions;
import quasanix.security.event.EventHelper;
import quasanix.security.event.ZipToastEvent;
import quasanix.security.utils.StringUtils;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.BaseActivity;
import quasanix.security.views.activity.progress.ProgressActivity;

/**
 * 压缩页面
 */

public class ZipActivity2 extends BaseActivity implements StepperLayout.StepperListener {
    private String TAG = "ZipActivity2";
    /**
     * Archives are written to <external storage>/quasanix.security/zip.
     */
    private String PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quasanix.security/zip";
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zip_main);

        context = this;
        // A new screen starts with empty fields, so nothing from an earlier zip may stay here.
        Global.ZIP_PASS = "";
        Global.ZIP_NAME = "";
        Global.FILES = null;
        StepperLayout stepperLayout = findViewById(R.id.stepperLayout);
        stepperLayout.setAdapter(new MyStepperAdapter(getSupportFragmentManager(), this));
        stepperLayout.setListener(this);

        // Registered here and unregistered in onDestroy, so toast events are handled only while
        // this screen exists.
        EventBus.getDefault().register(context);
    }

    /**
     * ThreadMode.MAIN delivers events posted from the worker thread on the UI thread, where toasts
     * can be shown. Any type other than SUCCESS shows a warning.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ZipToastEvent event) {

        if (event.getType() == ZipToastEvent.TYPE.SUCCESS) {
            CustomToast.showSuccess(context, event.getContent());
        } else {
            CustomToast.showWarning(context, event.getContent());
        }
    }

    @Override
    public void onCompleted(View completeButton) {
        Log.d(TAG, "开始进行压缩");

        // 名称 密码 文件验证
        if (StringUtils.isEmpty(Global.ZIP_PASS)) {
            showToast(ZipToastEvent.TYPE.WARNING, getString(R.string.t126));
            return;
        }

        if (StringUtils.isEmpty(Global.ZIP_NAME)) {
            showToast(ZipToastEvent.TYPE.WARNING, getString(R.string.t128));
            return;
        }

        if (Global.FILES == null || Global.FILES.size() == 0) {
            showToast(ZipToastEvent.TYPE.WARNING, getString(R.string.t129));
            return;
        }

        // 持续显示进度的进度条
        Intent intent = new Intent(this, ProgressActivity.class);
        intent.putExtra("content", getString(R.string.t124));
        intent.putExtra("type", ProgressActivity.TYPE_SPIN_INDETERMINATE);
        startActivity(intent);

        // 压缩
        Thread thread = new Thread(() -> {
            try {
                zipFiles(Global.FILES, Global.ZIP_NAME, Global.ZIP_PASS);
                // The success toast and the progress dismissal come no sooner than 2 s after the
                // archive is written.
                Thread.sleep(2000);
                showToast(ZipToastEvent.TYPE.SUCCESS, getString(R.string.t125));

                EventHelper.sendEvent(Actions.DISMISS_PROGRESS);

            } catch (ZipException | InterruptedException e) {
                e.printStackTrace();
                showToast(ZipToastEvent.TYPE.WARNING, getString(R.string.t_error));
                // Sent 2 s later as on success, so the progress screen started above is there to close.
                new Handler(Looper.getMainLooper()).postDelayed(() -> EventHelper.sendEvent(Actions.DISMISS_PROGRESS), 2000);
            }
        });
        thread.start();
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
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1) {
            // Only request code 1 is handled here, which is the file picker started by ZipStepTow.
            // Each picked path is added to ZipStepTow.filesAdapter, which must already exist.
            ArrayList<String> list = data.getStringArrayListExtra("paths");
            for (String str : list) {
                Log.d("ZipStepTwo", "选中了" + str);
                File file = new File(str);
                ZipStepTow.filesAdapter.addItem(file.getName(), file.getPath());
            }
            // Global.FILES now refers to the adapter's own list, so rows removed later also leave
            // the set that onCompleted zips.
            Global.FILES = ZipStepTow.filesAdapter.getData();
        }
    }

    /**
     * 压缩文件
     */
    private void zipFiles(List<FilesAdapter.FileItem> filesItems, String ZIP_NAME, String ZIP_PASS) throws ZipException {
        // 如果文件夹不存在则重新创建
        File zipFolder = new File(PATH);
        if (!zipFolder.exists()) {
            if (zipFolder.mkdirs()) {
                Log.d(TAG, "路径创建完成 : " + PATH);
            }
        }

        // For example, a ZIP_NAME of "notes" gives PATH + "/notes.zip".
        ZipFile zipFile = new ZipFile(PATH + "/" + ZIP_NAME + ".zip");
        final ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // 压缩方式
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // 压缩级别
        // Entries are deflated at normal level and encrypted with 256-bit AES, using the password
        // typed in step one.
        parameters.setEncryptFiles(true); // 是否设置加密文件
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);//设置加密方式
        parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);//设置AES加密强度
        parameters.setPassword(ZIP_PASS); // 设置加密密码
        // Entry names are written in the GBK charset so that Chinese file names read back
        // correctly.
        zipFile.setFileNameCharset("GBK");//设置编码方式，避免中文乱码
        ArrayList<File> files = new ArrayList<>();

        for (FilesAdapter.FileItem filesItem : filesItems) {
            files.add(new File(filesItem.getPath())); // 存放路径列表
        }
        // All files go into the archive in one addFiles call. A ZipException from it is passed up
        // to the worker thread's catch.
        zipFile.addFiles(files, parameters); // 压缩文件
    }

    /**
     * Posting an event instead of showing a toast directly lets this run on any thread.
     */
    private void showToast(ZipToastEvent.TYPE type, String content) {
        ZipToastEvent event = new ZipToastEvent();
        event.setType(type);
        event.setContent(content);
        EventBus.getDefault().post(event);
    }
}

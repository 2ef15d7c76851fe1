/*
 * The first decryption step lets the user pick a file through FilePickerActivity. When the picker
 * returns, it writes the chosen path and file name into Values for DecryptStepActivity to use on
 * completion. It reuses the encryption step-one layout and replaces its texts with decryption
 * strings. A name without ".sc" triggers an immediate warning, but the values are stored anyway,
 * and DecryptStepActivity checks again before decrypting.
 */
package quasanix.security.views.activity.freeCrypt.decrypt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.andexert.library.RippleView;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

import quasanix.security.R;
import quasanix.security.utils.FileUtils;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.freeCrypt.Values;
import quasanix.security.views.activity.widget.CustomRippleView;

/**
 * <p>
 *     定向解密步骤条的步骤1
 * </p>
 */

public class DecryptStepOne extends Fragment implements Step {

    private TextView filePathText;
    /**
     * This request code must match the one tested in onActivityResult, or picked files are
     * ignored.
     */
    private int REQUEST_CODE_APP_EXPLORE = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_free_encrypt_step_one,container,false);

        TextView info = view.findViewById(R.id.info);
        info.setText(getString(R.string.t100));

        TextView info1 = view.findViewById(R.id.info1);
        info1.setText(getString(R.string.t99));

        //选择文件监听器
        RippleView choose = view.findViewById(R.id.choose);
        CustomRippleView.getInstance().setOnclick(choose, v -> {
            Intent intent = new Intent(getContext(), FilePickerActivity.class);
            intent.putExtra("arg_closeable", true);
            // The picker is started from the fragment, so its result is delivered to this
            // fragment's onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_APP_EXPLORE);
        });

        filePathText = view.findViewById(R.id.file_path);

        return view;
    }

    @Override
    public VerificationError verifyStep() {
        // Returning null lets the stepper move on with no file chosen; the choice is checked only
        // at completion.
        return null;
    }

    @Override
    public void onSelected() {

    }

    @Override
    public void onError(@NonNull VerificationError error) {

    }

    private String getSuffixFromName(String fileName){
        String[] splitString = fileName.split("\\.");
        return splitString[splitString.length - 2];
    }

    private boolean checkIsEncryptedFile(String fileName){
        return fileName.contains(".sc");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a different request leaves the shown text and Values unchanged.
        if (requestCode == REQUEST_CODE_APP_EXPLORE && resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("result_file_path");
            Log.d("DecryptStepOne", "需要定向解密的文件为 : " + path);
            // Only the file name is shown, while the full path goes into Values.FILE_PATH for
            // decryption.
            filePathText.setText(FileUtils.getFileNameFromPath(path));
            Values.FILE_PATH = path;
            Values.FILE_NAME = FileUtils.getFileNameFromPath(path);
            Log.d("DecryptStepOne","path : " + Values.FILE_PATH);
            Log.d("DecryptStepOne","name : " + Values.FILE_NAME);
            //检查文件是否是加密文件
            if (!checkIsEncryptedFile(Values.FILE_NAME)){
                CustomToast.showWarning(getContext(),"This file is not security encrypted file.");
            }
        }
    }
}

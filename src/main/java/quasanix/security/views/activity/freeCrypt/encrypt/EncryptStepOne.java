/*
 * First step of the encryption stepper. A ripple button opens FilePickerActivity, and the returned
 * path is shown by its file name and stored in Values.FILE_PATH and Values.FILE_NAME, where
 * EncryptStepActivity reads it when the stepper completes. verifyStep lets the user move on
 * without a selection, so a missing file is only reported at completion.
 */
package quasanix.security.views.activity.freeCrypt.encrypt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.andexert.library.RippleView;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

import quasanix.security.R;
import quasanix.security.utils.FileUtils;
import quasanix.security.views.activity.freeCrypt.Values;
import quasanix.security.views.activity.widget.CustomRippleView;

public class EncryptStepOne extends Fragment implements Step {

    /**
     * Matches the picker's result in onActivityResult; results carrying any other request code are
     * ignored.
     */
    private int REQUEST_CODE_APP_EXPLORE = 1;

    private TextView filePathText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_free_encrypt_step_one, container, false);
        RippleView choose = view.findViewById(R.id.choose);
        CustomRippleView.getInstance().setOnclick(choose, (v) -> {
            Intent intent = new Intent(getContext(), FilePickerActivity.class);
            intent.putExtra("arg_closeable", true);
            startActivityForResult(intent, REQUEST_CODE_APP_EXPLORE);
        });
        // Kept as a field so onActivityResult can show the chosen name after the picker returns.
        filePathText = view.findViewById(R.id.file_path);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_APP_EXPLORE) {
            // A cancelled pick leaves both the label and any earlier selection in Values
            // unchanged.
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the full path of the chosen file under the "result_file_path"
                // extra.
                String cryptFile = data.getStringExtra("result_file_path");
                Log.d("EncryptStepOne", "需要定向加密的文件为 : " + cryptFile);
                filePathText.setText(FileUtils.getFileNameFromPath(cryptFile));
                Values.FILE_PATH = cryptFile;
                // The same name shown in the label becomes the base of the encrypted output file's
                // name.
                Values.FILE_NAME = FileUtils.getFileNameFromPath(cryptFile);
            }
        }
    }

    /**
     * Always null, so the stepper advances even when no file has been chosen.
     */
    @Override
    public VerificationError verifyStep() {
        // return null if the user can go to the next step, create a new VerificationError instance otherwise
        return null;
    }

    @Override
    public void onSelected() {
    }

    @Override
    public void onError(VerificationError error) {
    }

}

/*
 * Inflates the first step's form and copies every edit of the password and file-name fields into
 * Global.ZIP_PASS and Global.ZIP_NAME. ZipActivity2 then reads the latest values when the stepper
 * completes. This step checks nothing itself; empty values are caught in ZipActivity2.onCompleted.
 */
package quasanix.security.views.activity.zip;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

import quasanix.security.R;

/**
 * stepper第一步
 */

public class ZipStepOne extends Fragment implements Step {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_zip_step_one, container, false);
        EditText password = view.findViewById(R.id.password);
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the field's whole current text, so Global keeps the full value. Clearing
                // the field leaves an empty string.
                Global.ZIP_PASS = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        EditText filename = view.findViewById(R.id.filename);
        filename.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A full-text copy, as with the password field. The name becomes the archive name
                // with ".zip" added.
                Global.ZIP_NAME = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return view;
    }

    @Override
    public VerificationError verifyStep() {
        // Returns no error, so the stepper lets the user go on to the next step.
        return null;
    }

    @Override
    public void onSelected() {
    }

    @Override
    public void onError(VerificationError error) {
    }
}

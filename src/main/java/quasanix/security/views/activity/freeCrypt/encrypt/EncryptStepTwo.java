/*
 * Second step of the encryption stepper. It copies the password field into Values.PASS after every
 * edit, so EncryptStepActivity reads the latest text on completion without asking this fragment
 * for it.
 */
package quasanix.security.views.activity.freeCrypt.encrypt;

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
import quasanix.security.views.activity.freeCrypt.Values;

/**
 * 设置加密密码
 */
public class EncryptStepTwo extends Fragment implements Step {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_free_encrypt_step_two, container, false);
        EditText pass = view.findViewById(R.id.pass);
        pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, deletions included, so clearing the field stores an
                // empty string. If nothing is typed, Values.PASS stays as EncryptStepActivity
                // reset it.
                Values.PASS = pass.getText().toString();
            }
        });

        return view;
    }

    /**
     * No check here; an empty password is only rejected in EncryptStepActivity.onCompleted.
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

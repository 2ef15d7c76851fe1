/*
 * The second decryption step shows a password field and copies its full text into Values.PASS
 * after every edit. DecryptStepActivity therefore reads the latest password when the stepper
 * completes. It reuses the encryption step-two layout with a decryption hint text.
 */
package quasanix.security.views.activity.freeCrypt.decrypt;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

import quasanix.security.R;
import quasanix.security.views.activity.freeCrypt.Values;

/**
 * <p>
 *     定向解密步骤条的步骤2
 * </p>
 */

public class DecryptStepTwo extends Fragment implements Step {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_free_encrypt_step_two,container,false);

        TextView info1 = view.findViewById(R.id.info1);
        info1.setText(getString(R.string.t101));

        //密码记录器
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
                // The whole field is copied each time, not just the change. Clearing the field
                // leaves an empty string here rather than null.
                Values.PASS = pass.getText().toString();
            }
        });

        return view;
    }

    @Override
    public VerificationError verifyStep() {
        // Null means no verification error, so this step never blocks the stepper; an empty
        // password is rejected only in onCompleted.
        return null;
    }

    @Override
    public void onSelected() {

    }

    @Override
    public void onError(@NonNull VerificationError error) {

    }
}

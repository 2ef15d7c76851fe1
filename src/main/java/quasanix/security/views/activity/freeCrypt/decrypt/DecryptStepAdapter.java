/*
 * Feeds the decryption stepper its two steps. Position 0 builds DecryptStepOne for choosing the
 * file, and position 1 builds DecryptStepTwo for entering the password.
 */
package quasanix.security.views.activity.freeCrypt.decrypt;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

/**
 * <p>
 *     步骤适配器
 * </p>
 */

public class DecryptStepAdapter extends AbstractFragmentStepAdapter {
    public DecryptStepAdapter(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    public Step createStep(int position) {
        if (position == 0){
            return new DecryptStepOne();
        }else if (position == 1){
            return new DecryptStepTwo();
        }
        // Positions outside 0 and 1 return null, and getCount returning 2 keeps the stepper from
        // asking for them.
        return null;
    }

    @Override
    public StepViewModel getViewModel(int position) {
        // Both steps share one view model titled "one".
        return new StepViewModel.Builder(this.context).setTitle("one").create();
    }

    @Override
    public int getCount() {
        return 2;
    }
}

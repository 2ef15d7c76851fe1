/*
 * Supplies the two encryption steps to a stepper layout. Position 0 builds EncryptStepOne and
 * position 1 builds EncryptStepTwo.
 */
package quasanix.security.views.activity.freeCrypt;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

import quasanix.security.views.activity.freeCrypt.encrypt.EncryptStepOne;
import quasanix.security.views.activity.freeCrypt.encrypt.EncryptStepTwo;

/**
 * <p>
 *     步骤条适配器
 * </p>
 */

public class MyStepperAdapter extends AbstractFragmentStepAdapter {
    public MyStepperAdapter(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    public Step createStep(int position) {
        if (position == 0){
            return new EncryptStepOne();
        }else if (position == 1){
            return new EncryptStepTwo();
        }
        // Any position other than 0 or 1 yields null, and getCount returning 2 keeps the stepper
        // inside that range.
        return null;
    }

    @Override
    public StepViewModel getViewModel(int position) {
        // Every step gets the same view model with the title "one", whatever the position.
        return new StepViewModel.Builder(this.context).setTitle("one").create();
    }

    @Override
    public int getCount() {
        return 2;
    }
}

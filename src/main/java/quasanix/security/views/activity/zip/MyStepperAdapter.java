/*
 * Supplies the zip stepper's two steps: position 0 is ZipStepOne (password and name) and position
 * 1 is ZipStepTow (file list).
 */
package quasanix.security.views.activity.zip;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

/**
 * 压缩页面 stepper Adapter
 */

public class MyStepperAdapter extends AbstractFragmentStepAdapter {

    public MyStepperAdapter(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    public Step createStep(int position) {
        if (position == 0) {
            return new ZipStepOne();
        } else if (position == 1) {
            return new ZipStepTow();
        }
        // Only positions 0 and 1 are expected, since getCount returns 2.
        return null;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public StepViewModel getViewModel(int position) {
        // Every step gets the same title, whatever its position.
        return new StepViewModel.Builder(context)
                .setTitle("one")
                .create();
    }
}

// Small replacement for the material-stepper library, which is not served here.
package com.stepstone.stepper.adapter;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.viewmodel.StepViewModel;

/** Gives a StepperLayout its steps, which are Fragments implementing Step. */
public abstract class AbstractFragmentStepAdapter {
    private final FragmentManager fragmentManager;
    protected final Context context;

    public AbstractFragmentStepAdapter(FragmentManager fm, Context context) {
        this.fragmentManager = fm;
        this.context = context;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public abstract Step createStep(int position);

    public abstract int getCount();

    public abstract StepViewModel getViewModel(int position);
}

// Small replacement for the material-stepper library, which is not served here.
package com.stepstone.stepper;

/** A page of a StepperLayout; implemented by the step fragments. */
public interface Step {
    /** Null lets the stepper go on; an error keeps it on this step. */
    VerificationError verifyStep();

    void onSelected();

    void onError(VerificationError error);
}

package com.stepstone.stepper;

/**
 * Stand-in for material-stepper's Step (com.stepstone.stepper:material-stepper, served by no
 * registry here): one page of a StepperLayout.
 */
public interface Step {

    /** Null lets the stepper move on; an error keeps the step on screen. */
    VerificationError verifyStep();

    void onSelected();

    void onError(VerificationError error);
}

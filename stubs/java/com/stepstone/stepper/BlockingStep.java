package com.stepstone.stepper;

/**
 * Stand-in for material-stepper's BlockingStep: a step that decides itself when the stepper moves,
 * by calling the callback it is handed.
 */
public interface BlockingStep extends Step {

    void onNextClicked(StepperLayout.OnNextClickedCallback callback);

    void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback);

    void onBackClicked(StepperLayout.OnBackClickedCallback callback);
}

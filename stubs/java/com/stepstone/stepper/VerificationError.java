package com.stepstone.stepper;

/**
 * Stand-in for material-stepper's VerificationError: what Step.verifyStep returns to keep a step.
 */
public class VerificationError {

    private final String errorMessage;

    public VerificationError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

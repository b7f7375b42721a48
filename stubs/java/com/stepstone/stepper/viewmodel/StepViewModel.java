/*
 * Keeps only the title; the real model also carries button labels and visibility.
 */
package com.stepstone.stepper.viewmodel;

import android.content.Context;

/**
 * Stand-in for material-stepper's StepViewModel: the title a StepperLayout shows for a step.
 */
public class StepViewModel {

    private final CharSequence title;

    private StepViewModel(CharSequence title) {
        this.title = title;
    }

    public CharSequence getTitle() {
        return title;
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            this.title = context.getString(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public StepViewModel create() {
            return new StepViewModel(title);
        }
    }
}

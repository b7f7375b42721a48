package com.stepstone.stepper.adapter;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.viewmodel.StepViewModel;

/**
 * Stand-in for material-stepper's AbstractFragmentStepAdapter: makes the steps, each a Fragment,
 * that a StepperLayout shows through the given FragmentManager.
 */
public abstract class AbstractFragmentStepAdapter {

    protected final Context context;
    private final FragmentManager fragmentManager;

    public AbstractFragmentStepAdapter(FragmentManager fm, Context context) {
        this.fragmentManager = fm;
        this.context = context;
    }

    public abstract Step createStep(int position);

    public abstract int getCount();

    public abstract StepViewModel getViewModel(int position);

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }
}

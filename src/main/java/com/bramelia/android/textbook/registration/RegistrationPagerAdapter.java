/*
 * Supplies the three steps of a stepper-based registration flow: for each position it creates the
 * matching fragment and a view model holding that step's tab title. getCount fixes the number of
 * steps at three, so the stepper asks only for positions 0 to 2, and the order of the cases sets
 * the order of the steps.
 */
package com.bramelia.android.textbook.registration;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bramelia.android.StringIds;
import com.bramelia.android.textbook.registration.validation.fragment.AccountFragment;
import com.bramelia.android.textbook.registration.validation.fragment.PersonalFragment;
import com.bramelia.android.textbook.registration.validation.fragment.SchoolFragment;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

public class RegistrationPagerAdapter extends AbstractFragmentStepAdapter {

    public RegistrationPagerAdapter(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    public Step createStep(int position) {
        // Each step is cast to Fragment below, so any new step class must extend Fragment as well
        // as implement Step.
        final Step step;
        switch (position) {
            case 0:
                step = new AccountFragment();
                break;
            case 1:
                step = new PersonalFragment();
                break;
            case 2:
                step = new SchoolFragment();
                break;
            default:
                // Out-of-range positions return null before any arguments are set.
                return null;
        }
        Bundle b = new Bundle();
        // Stores the step index in the fragment's arguments under the "Position" key.
        b.putInt("Position", position);
        ((Fragment) step).setArguments(b);
        return step;
    }

    @Override
    public StepViewModel getViewModel(int position) {
        // context comes from the base adapter, which the constructor passes it to.
        StepViewModel.Builder builder = new StepViewModel.Builder(context);
        switch (position) {
            case 0:
                builder.setTitle(StringIds.tab_account);
                break;
            case 1:
                builder.setTitle(StringIds.tab_personal);
                break;
            case 2:
                builder.setTitle(StringIds.tab_school);
                break;
            default:
                builder.setTitle("");
                break;
        }
        return builder.create();
    }

    @Override
    public int getCount() {
        return 3;
    }
}

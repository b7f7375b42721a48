package com.stepstone.stepper;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;

/**
 * Stand-in for material-stepper's StepperLayout (com.stepstone.stepper:material-stepper 4.3.1,
 * served by no registry here): a small working replacement. It shows the step titles on top, one
 * step (a Fragment from the adapter) at a time, and Back and Next / Complete below. Next and
 * Complete first ask the step to verify itself: an error stays on the step and goes to the step's
 * and the listener's onError. A BlockingStep is then handed a callback and moves the stepper
 * itself; any other step moves at once. Complete ends in the listener's onCompleted.
 */
public class StepperLayout extends LinearLayout {

    public interface StepperListener {
        void onCompleted(View completeButton);

        void onError(VerificationError verificationError);

        void onStepSelected(int newStepPosition);

        void onReturn();
    }

    public class OnNextClickedCallback {
        public void goToNextStep() {
            selectStep(currentPosition + 1);
        }
    }

    public class OnCompleteClickedCallback {
        public void complete() {
            if (listener != null) {
                listener.onCompleted(nextButton);
            }
        }
    }

    public class OnBackClickedCallback {
        public void goToPrevStep() {
            if (currentPosition > 0) {
                selectStep(currentPosition - 1);
            } else if (listener != null) {
                listener.onReturn();
            }
        }
    }

    private final LinearLayout tabs;
    private final FrameLayout content;
    private final Button backButton;
    private final Button nextButton;
    private AbstractFragmentStepAdapter adapter;
    private Fragment[] steps = new Fragment[0];
    private StepperListener listener;
    private int currentPosition = -1;
    private boolean completeButtonVerificationFailed;

    public StepperLayout(Context context) {
        this(context, null);
    }

    public StepperLayout(Context context, AttributeSet attrs) {
        // The ms_ layout attributes that the library's StepperLayout reads (stepper type, colours,
        // button texts) are ignored here, and the button labels are fixed English text.
        super(context, attrs);
        setOrientation(VERTICAL);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        content = new FrameLayout(context);
        // A fixed id, so that fragments the FragmentManager restores find their container again.
        content.setId(android.R.id.tabcontent);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(context);
        backButton = new Button(context);
        backButton.setText("Back");
        backButton.setOnClickListener(v -> onBackClicked());
        nextButton = new Button(context);
        nextButton.setOnClickListener(v -> onNextClicked());
        buttons.addView(backButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(nextButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(AbstractFragmentStepAdapter adapter) {
        this.adapter = adapter;
        FragmentManager fm = adapter.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Steps are shown by hide and show in one container, not through a ViewPager as in the
        // library, so every step fragment stays added.
        steps = new Fragment[adapter.getCount()];
        tabs.removeAllViews();
        for (int i = 0; i < steps.length; i++) {
            steps[i] = fm.findFragmentByTag("step" + i);
            if (steps[i] == null) {
                steps[i] = (Fragment) adapter.createStep(i);
                transaction.add(content.getId(), steps[i], "step" + i);
            }
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getViewModel(i).getTitle());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(8, 16, 8, 16);
            tabs.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        transaction.commit();
        currentPosition = -1;
        selectStep(0);
    }

    public void setListener(StepperListener listener) {
        this.listener = listener;
    }

    public int getCurrentStepPosition() {
        return currentPosition;
    }

    /** Shows the complete button as failed (dimmed); Complete still asks the step to verify. */
    public void setCompleteButtonVerificationFailed(boolean verificationFailed) {
        completeButtonVerificationFailed = verificationFailed;
        updateButtons();
    }

    private void selectStep(int position) {
        if (position < 0 || position >= steps.length) {
            return;
        }
        currentPosition = position;
        FragmentTransaction transaction = adapter.getFragmentManager().beginTransaction();
        for (int i = 0; i < steps.length; i++) {
            if (i == position) {
                transaction.show(steps[i]);
            } else {
                transaction.hide(steps[i]);
            }
            TextView tab = (TextView) tabs.getChildAt(i);
            tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
            tab.setAlpha(i == position ? 1f : 0.5f);
        }
        transaction.commit();
        updateButtons();
        ((Step) steps[position]).onSelected();
        if (listener != null) {
            listener.onStepSelected(position);
        }
    }

    private boolean isLastStep() {
        return currentPosition == steps.length - 1;
    }

    private void updateButtons() {
        backButton.setVisibility(currentPosition > 0 ? VISIBLE : INVISIBLE);
        nextButton.setText(isLastStep() ? "Complete" : "Next");
        nextButton.setAlpha(isLastStep() && completeButtonVerificationFailed ? 0.5f : 1f);
    }

    private void onNextClicked() {
        if (currentPosition < 0) {
            return;
        }
        Step step = (Step) steps[currentPosition];
        VerificationError error = step.verifyStep();
        if (error != null) {
            step.onError(error);
            if (listener != null) {
                listener.onError(error);
            }
            return;
        }
        if (isLastStep()) {
            OnCompleteClickedCallback callback = new OnCompleteClickedCallback();
            if (step instanceof BlockingStep) {
                ((BlockingStep) step).onCompleteClicked(callback);
            } else {
                callback.complete();
            }
        } else {
            OnNextClickedCallback callback = new OnNextClickedCallback();
            if (step instanceof BlockingStep) {
                ((BlockingStep) step).onNextClicked(callback);
            } else {
                callback.goToNextStep();
            }
        }
    }

    private void onBackClicked() {
        if (currentPosition < 0) {
            return;
        }
        Step step = (Step) steps[currentPosition];
        OnBackClickedCallback callback = new OnBackClickedCallback();
        if (step instanceof BlockingStep) {
            ((BlockingStep) step).onBackClicked(callback);
        } else {
            callback.goToPrevStep();
        }
    }
}

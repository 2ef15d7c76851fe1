// Small replacement for the material-stepper library, which is not served here.
package com.stepstone.stepper;

import android.content.Context;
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

/** Shows the current step's fragment above a bar with Back, the step title and Next (Complete on the last step). */
public class StepperLayout extends LinearLayout {

    public interface StepperListener {
        void onCompleted(View completeButton);

        void onError(VerificationError verificationError);

        void onStepSelected(int newStepPosition);

        void onReturn();
    }

    private final FrameLayout container;
    private final TextView title;
    private final Button next;
    private AbstractFragmentStepAdapter adapter;
    private StepperListener listener;
    private int position = -1;

    public StepperLayout(Context context) {
        this(context, null);
    }

    public StepperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        container = new FrameLayout(context);
        container.setId(View.generateViewId());
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // This stub shows Back on every step, including the first, where pressing it calls
        // onReturn; the library hides Back on the first step unless it is set to show there.
        Button back = new Button(context);
        back.setText("Back");
        back.setOnClickListener(v -> {
            if (position > 0) show(position - 1);
            else if (listener != null) listener.onReturn();
        });
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        next = new Button(context);
        next.setOnClickListener(v -> onNext());
        bar.addView(back);
        bar.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(next);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(AbstractFragmentStepAdapter adapter) {
        this.adapter = adapter;
        position = -1;
        show(0);
    }

    public void setListener(StepperListener listener) {
        this.listener = listener;
    }

    private Step step(int i) {
        return (Step) adapter.getFragmentManager().findFragmentByTag("step" + i);
    }

    private void onNext() {
        Step current = step(position);
        VerificationError error = current.verifyStep();
        if (error != null) {
            current.onError(error);
            if (listener != null) listener.onError(error);
        } else if (position == adapter.getCount() - 1) {
            if (listener != null) listener.onCompleted(next);
        } else {
            show(position + 1);
        }
    }

    /** Shows step i, keeping the other steps' fragments (and what was typed in them) hidden. */
    private void show(int i) {
        FragmentManager fm = adapter.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int j = 0; j < adapter.getCount(); j++) {
            Fragment f = fm.findFragmentByTag("step" + j);
            if (f != null && j != i) ft.hide(f);
        }
        Fragment f = (Fragment) step(i);
        if (f == null) ft.add(container.getId(), (Fragment) adapter.createStep(i), "step" + i);
        else ft.show(f);
        ft.commitNow();
        position = i;
        title.setText(adapter.getViewModel(i).getTitle());
        next.setText(i == adapter.getCount() - 1 ? "Complete" : "Next");
        step(i).onSelected();
        if (listener != null) listener.onStepSelected(i);
    }
}

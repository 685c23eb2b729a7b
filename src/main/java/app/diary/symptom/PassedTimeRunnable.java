package app.diary.symptom;

import com.zenrenor.mpatchandroidapp.R;

/**
 * Posted task that sets the elapsed measurement time on a second fragment's label, for example
 * "12:30" followed by the localized description.
 */
public class PassedTimeRunnable implements Runnable {
    public final SymptomAddFragment fragment;
    public final String passedTime;

    public PassedTimeRunnable(SymptomAddFragment fragment, String passedTime) {
        this.fragment = fragment;
        this.passedTime = passedTime;
    }

    @Override
    public final void run() {
        // The text is only updated when the guard isAdded() holds and the label is still bound, so a
        // task that runs after teardown does nothing.
        if (this.fragment.isAdded() && this.fragment.measurementTimeView != null) {
            String msg = this.passedTime + " " + this.fragment.getResources().getString(R.string.ecg_main_passed_time_desc);
            this.fragment.measurementTimeView.setText(msg);
        }
    }
}

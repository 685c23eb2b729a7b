package app.diary.symptom2;

import android.widget.TextView;

import com.zenrenor.mpatchandroidapp.R;

/**
 * Sets the elapsed time label with its suffix, only while the fragment reports isAdded() true.
 */
public class ElapsedTimeUpdater implements Runnable {

    public final PatientRecordListFragment owner;
    public final String text;

    public ElapsedTimeUpdater(PatientRecordListFragment fragment, String text) {
        this.owner = fragment;
        this.text = text;
    }

    @Override
    public void run() {
        // Skipped when isAdded() is false, so a late post cannot reach a view that is gone.
        if(owner.isAdded()) {
            if(owner.measurementTimeView != null) {
                owner.measurementTimeView.setText(text + " " + owner.getResources().getString(R.string.ecg_main_passed_time_desc));
            }
        }
    }

}

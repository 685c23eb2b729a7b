/*
 * Runnable posted to the main fragment's activity UI thread that stores the elapsed-time text in
 * the fragment's cache and shows it. It then hands the same text to the symptom fragment through a
 * PassedTimeRunnable on that fragment's own activity.
 */
package app.diary.symptom;

import android.app.Activity;

public class MeasurementTimeUpdater implements Runnable {

    public final ECGMainTransitionFragment outer;
    public final String time;

    public MeasurementTimeUpdater(ECGMainTransitionFragment outer, String time) {

        this.outer = outer;
        this.time = time;
    }

    @Override
    public void run() {
        // The cache is written before the view check, so the transition-end listener can reapply
        // the value even when the view is gone.
        outer.measurementTime = time;
        if (outer.measurementTimeView != null) {
            outer.measurementTimeView.setText(outer.measurementTime);
        }

        if (outer.symptomAddFragment != null) {
            // Forward the time to the symptom screen on its own activity's UI thread
            Activity symptomActivity = outer.symptomAddFragment.activity;
            if (symptomActivity != null) {
                symptomActivity.runOnUiThread(new PassedTimeRunnable(outer.symptomAddFragment, time));
            }
        }

    }

}

package app.diary.symptom;

import android.app.Activity;

/**
 * Runs on the main screen's UI thread. It caches the time on the fragment so a transition end can
 * replay it, then shows the time.
 */
public class MeasurementTimeUpdater implements Runnable {

    public final ECGMainTransitionFragment outer;
    public final String time;

    public MeasurementTimeUpdater(ECGMainTransitionFragment outer, String time) {

        this.outer = outer;
        this.time = time;
    }

    @Override
    public void run() {
        outer.measurementTime = time;
        if (outer.measurementTimeView != null) {
            outer.measurementTimeView.setText(outer.measurementTime);
        }

        if (outer.transitionHelper != null) {
            // Forward the time to the symptom screen on its own activity's UI thread
            Activity helperActivity = outer.transitionHelper.activity;
            if (helperActivity != null) {
                helperActivity.runOnUiThread(new PassedTimeRunnable(outer.transitionHelper, time));
            }
        }

    }

}

/*
 * Runnable that writes the elapsed-time text, a space and a localized description into the
 * settings fragment's measurement-time text, for example "01:20 " followed by the description.
 */
package app.diary.symptom;

import com.zenrenor.mpatchandroidapp.R;

public class PassedTimeUpdater implements Runnable {

    public final SettingsFragment outer;
    public final String passedTime;

    public PassedTimeUpdater(SettingsFragment outer, String time) {
        this.outer = outer;
        passedTime = time;
    }

    @Override
    public void run() {
        // The text is written only while outer.isAdded() is true.
        if (outer.isAdded()) {
            // getResources throws when the fragment is not attached, which is why the isAdded
            // check comes first.
            if (outer.measurementTimeText != null) {
                outer.measurementTimeText
                        .setText(passedTime + " " + outer.getResources()
                                .getString(R.string.ecg_main_passed_time_desc));
            }
        }
    }

}

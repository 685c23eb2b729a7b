/*
 * Shows a time dialog preset to the hour and minute fields, or to the current time, and forwards
 * the picked time to onStartTime or onEndTime according to isStart. The dialog uses a 24-hour
 * clock when the device is set to one.
 */
package app.patientrecord.picker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import android.support.v4.app.DialogFragment;

import app.storage.file.Logger;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public DateTimePickedListener listener = null;

    public boolean isStart = false;
    /**
     * hour and minute are preset before the dialog is shown. An hour of 0, which is midnight, also
     * counts as no preset, and the preset minute is then replaced as well.
     */
    public int hour = 0;
    public int minute = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // no preset hour: start from the current time
        if(hour <= 0) {
            final Calendar c = Calendar.getInstance();
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }

        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Logger.error("TimePickerFragment", "Hour: " + view.getCurrentHour() + " Minute: " + view.getCurrentMinute());
        // The reported hour uses the 0 to 23 range in either clock format, and nothing is called
        // while listener is null.
        if(isStart) {
            if(listener!=null) listener.onStartTime(view.getCurrentHour(), view.getCurrentMinute());
        }else {
            if(listener!=null) listener.onEndTime(view.getCurrentHour(), view.getCurrentMinute());
        }
    }
}

/*
 * Shows a date dialog that opens on today's date and forwards the chosen date to a
 * DateTimePickedListener. The isStart flag decides whether onStartDate or onEndDate receives it.
 * The month is passed on as a number from 1 to 12.
 */
package app.patientrecord.picker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import android.support.v4.app.DialogFragment;

import app.storage.file.Logger;

import java.util.Calendar;

/**
 * Shows a date picker that starts on today's date and reports the chosen date as a start or end
 * date, depending on isStart.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public DateTimePickedListener listener = null;

    /**
     * Set this before the dialog is shown; the default false sends the result to onEndDate.
     */
    public boolean isStart = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        Logger.error("DatePickerFragment", "onCreateDialog Year: " + String.valueOf(year) + " Month: " + String.valueOf(month) + " Day: " + String.valueOf(day));
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // DatePicker reports months counting from zero, as Calendar does, so picking March arrives
        // as 2 and is passed on as 3.
        month+=1;
        Logger.error("DatePickerFragment", "onDateSet Year: " + String.valueOf(year) + " Month: " + String.valueOf(month) + " Day: " + String.valueOf(day));

        if(isStart) {
            if(listener!=null) listener.onStartDate(year, month, day);
        }else {
            if(listener!=null) listener.onEndDate(year, month, day);
        }
    }
}

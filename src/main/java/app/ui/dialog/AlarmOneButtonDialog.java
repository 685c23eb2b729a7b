/*
 * Shows a translucent full-screen dialog with one button that reports an alarm and how long ago it
 * happened. The caller sets alarmTime, alarmType and buttonText. onCreate inflates the layout, and
 * init binds the views, wires the click listener and calls updateAlarmMessage. That method turns
 * the gap between alarmTime and the current time into a message chosen by alarmType. The button
 * tap, back key, start and stop are forwarded to the DialogListener, and updateAlarmMessage can be
 * called again while the dialog is shown to refresh the elapsed time.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.storage.file.Logger;
import app.activity.DebouncedClickListener;
import app.util.DateUtils;

import com.zenrenor.mpatchandroidapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmOneButtonDialog
    extends Dialog
{
    /** Dialog listener */
    public DialogListener listener = null;
    /**
     * Kept so updateAlarmMessage and getDateTimeGap can load string resources.
     */
    public Context context = null;
    public TextView okButton = null;
    public TextView messageView = null;
    public String messageText = null;
    public String buttonText = null;
    /**
     * Empty by default, so updateAlarmMessage changes nothing until a time in "yyyy-MM-dd
     * HH:mm:ss" form is set.
     */
    public String alarmTime = "";
    /**
     * 2 selects the lead-off text; 1 and every other value, including the default -1, select the
     * disconnect text.
     */
    public int alarmType = -1;
    /**
     * Holds the last formatted gap, or the raw alarmTime when no gap could be computed.
     */
    public String passedTime;

    /**
     * OneButton click listener
     */
    public DebouncedClickListener clickListener = new DebouncedClickListener(500) {
        @Override
        public void onDebouncedClick(View v) {
            int id = v.getId();
            Log.i("DialogOneButton", "onClick(), [" + "id:" + id + "]");
            switch (id)
            {
                case R.id.id_popup_one_button_btn:
                {
                    // The tap reports code 2 and leaves closing the dialog to the listener; with
                    // no listener the tap has no effect.
                    if (listener != null)
                        listener.onButtonClick(2);
                }
                break;
            }
        }
    };

    public AlarmOneButtonDialog(Context context, DialogListener listener) {
        // Uses a theme with no title bar and a translucent background.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Calculates gap between two dates
     */
    private String getDateTimeGap(String startDateTime, String endDateTime)
    {
        // Stays null on missing input, a parse failure, or a negative or out-of-range gap.
        String diff = null;
        if (startDateTime == null || endDateTime == null) {
            return diff;
        }
        try {
            SimpleDateFormat format =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date startDate = format.parse(startDateTime);
            Date endDate = format.parse(endDateTime);

            if (startDate != null && endDate != null) {
                long difference = endDate.getTime() - startDate.getTime();
                // Integer division truncates toward zero, so a gap of -1,800,000 ms gives 0 hours
                // and -30 minutes, which the range check below rejects.
                int hours = (int) (difference / (1000 * 60 * 60));
                // Example: a gap of 5,400,000 ms gives 1 hour and 30 minutes, passed to the
                // string in that order.
                int minutes = (int) ((difference - (hours * 60L * 60 * 1000)) / (1000 * 60));
                // Rejects a start after the end. For a non-negative gap the minutes stay below 60,
                // because the hour part was subtracted in long arithmetic, which cannot overflow
                // for large hour counts.
                if (hours >= 0 && minutes <= 60 && minutes >= 0) {
                    // The resource string takes hours, then minutes, as two string arguments.
                    diff = String.format(context.getResources().getString(R.string.ecg_main_passed_time),
                            String.valueOf(hours), String.valueOf(minutes));
                }
            }
        } catch (IllegalArgumentException e) {
            // Each caught failure is logged and falls through to return null.
            e.printStackTrace();
            Logger.error("TypeCoercion", "getDateTimeGap(), IllegalArgumentException e :" + e.getLocalizedMessage());
        } catch (NullPointerException e) {
            e.printStackTrace();
            Logger.error("TypeCoercion", "getDateTimeGap(), NullPointerException e :" + e.getLocalizedMessage());
        } catch (ParseException e) {
            e.printStackTrace();
            Logger.error("TypeCoercion", "getDateTimeGap(), ParseException e :" + e.getLocalizedMessage());
        }

        return diff;
    }

    /**
     * Updates alarm message
     */
    public void updateAlarmMessage() {
        Logger.error("DialogOneButton", "onAlarmTextModify() " + String.valueOf(alarmTime));
        // A null or empty alarm time leaves messageText and the view unchanged.
        if (alarmTime != null && !alarmTime.isEmpty()) {
            // Measured against the current time, so each call recomputes the elapsed time.
            String currentTime = DateUtils.getCurrentDateTime();
            // Without a gap (unparsable or future time) the message names the alarm time itself.
            passedTime = getDateTimeGap(alarmTime, currentTime);
            if (passedTime == null) passedTime = alarmTime;
            switch (alarmType) {
                case 1: {
                    messageText = String.format(context.getResources().getString(R.string.disconnect_alarm_dialog_text), passedTime);
                    break;
                }
                case 2: {
                    messageText = String.format(context.getResources().getString(R.string.lead_off_alarm_dialog_text), passedTime);
                    break;
                }
                default: {
                    messageText = String.format(context.getResources().getString(R.string.disconnect_alarm_dialog_text), passedTime);
                    break;
                }
            }
            // Before onCreate the view is still null, so only messageText is set; init calls this
            // method again once the view is bound.
            if (messageView != null) {
                messageView.setText(messageText);
            }
        }

    }

    @Override
    public void cancel() {
        Log.i("DialogOneButton", "cancel()");
        super.cancel();
    }
    @Override
    public void create() {
        Log.i("DialogOneButton", "create()");
        super.create();
    }
    @Override
    public void dismiss() {
        Log.i("DialogOneButton", "dismiss()");
        super.dismiss();
    }
    @Override
    public void hide() {
        Log.i("DialogOneButton", "hide()");
        super.hide();
    }

    /**
     * Does not call super, so the back key never cancels the dialog by itself; only the listener
     * can react.
     */
    @Override
    public void onBackPressed() {
        Log.i("DialogOneButton", "onBackPressed()");
        if (listener != null) {
            listener.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i("DialogOneButton", "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_one_button_layout);
        init();
    }

    private void init() {
        Log.i("DialogOneButton", "init()");
        // Views are looked up only when unset, so a repeated init keeps the references already
        // held.
        if (okButton == null)
            okButton = (TextView)findViewById(R.id.id_popup_one_button_btn);
        if (messageView == null)
            messageView = (TextView)findViewById(R.id.id_popup_one_button_msg);
        if (okButton != null)
            DebouncedClickListener.setOnClickListeners(clickListener, okButton);
        okButton.setText(buttonText);

        // Fills the message now that messageView exists.
        updateAlarmMessage();
    }

    public void onStart() {
        Log.i("DialogOneButton", "onStart()");
        // The listener hears about start before Dialog's own onStart runs, and about stop before
        // onStop.
        if (listener != null)
            listener.onStarted();
        super.onStart();
    }

    public void onStop() {
        Log.i("DialogOneButton", "onStop()");
        if (listener != null)
            listener.onStopped();
        super.onStop();
    }

    public void show() {
        Log.i("DialogOneButton", "show()");

        super.show();
    }
}

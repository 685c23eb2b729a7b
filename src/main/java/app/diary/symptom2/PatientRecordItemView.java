/*
 * Builds one diary row: a start-time label, symptom and activity icons, divider bars and a text
 * that joins symptom and activity names. The row keeps the record's start and end date-time
 * strings and its two lists. A debounced tap on the row hands those values to the callback's
 * showModifyFragment. The owner is expected to set the values through the setters and then call
 * bind. The visibility setters use INVISIBLE rather than GONE, so hidden parts still take up their
 * space and rows stay aligned.
 */
package app.diary.symptom2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activity.DebouncedClickListener;

import com.zenrenor.mpatchandroidapp.R;

import app.storage.file.Logger;

import java.util.List;

/**
 * The public view fields are null until initViews runs in the constructor; each setter checks its
 * view before touching it.
 */
public class PatientRecordItemView extends LinearLayout {

    public View rootView = null;
    public LinearLayout recordLayout = null;
    public LinearLayout lastDivision = null;
    public LinearLayout firstDivision = null;

    public TextView detailText = null;
    public TextView startTimeText = null;
    public ImageView symptomIcon = null;
    public ImageView activityIcon = null;

    /**
     * These default to "" rather than null, so a tap before the setters run passes empty strings
     * to the callback.
     */
    public String startDateTime = "";
    public String endDateTime = "";

    public List<String> symptomList = null;
    public List<String> activityList = null;

    /**
     * Stays null until setInterface is called; while it is null, taps on the row do nothing.
     */
    public PatientRecordCallback recordListener = null;

    public PatientRecordItemView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Null or empty input clears the held list, so a rebind shows only the new names.
     */
    private void setActivityList(List<String> listSymplomText) {
        activityList = null;
        if(listSymplomText==null) {
            return;
        }
        if(listSymplomText.isEmpty()) {
            return;
        }
        activityList = listSymplomText;
    }

    /**
     * Same rule as setActivityList: a null or empty input leaves symptomList null, and any other
     * list is stored by reference.
     */
    private void setSymptomList(List<String> listSymplomText) {
        symptomList = null;

        if(listSymplomText==null) {
            return;
        }
        if(listSymplomText.isEmpty()) {
            return;
        }
        symptomList = listSymplomText;
    }

    public void initViews()
    {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as parent but attachToRoot false lets the layout params come
        // from this view, then addView attaches it once.
        rootView = layoutInflater.inflate(R.layout.patient_record_symptom_item, this, false);

        addView(rootView);

        recordLayout = (LinearLayout)rootView.findViewById(R.id.patient_record);
        detailText = (TextView)rootView.findViewById(R.id.record_detail);
        lastDivision = (LinearLayout)rootView.findViewById(R.id.last_division);
        firstDivision = (LinearLayout)rootView.findViewById(R.id.first_division);
        startTimeText = (TextView)rootView.findViewById(R.id.start_time);
        symptomIcon = (ImageView)rootView.findViewById(R.id.symptom_icon);
        activityIcon = (ImageView)rootView.findViewById(R.id.activity_icon);

        // clickListener is a field initializer, so it has already been assigned when the
        // constructor calls initViews, and the listener passed here is not null.
        DebouncedClickListener.setOnClickListeners(clickListener, recordLayout);
    }

    public void setEndDateTime(String endtime)
    {
        endDateTime = endtime;
    }

    public void setFirstDivisionVisible(boolean value)
    {
        if(value) {
            if(firstDivision!=null) firstDivision.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the divider's space, so a row without a top bar still lines up with
            // its neighbours.
            if(firstDivision!=null) firstDivision.setVisibility(View.INVISIBLE);
        }
    }

    public void setInterface(PatientRecordCallback listener)
    {
        recordListener = listener;
    }

    public void setLastDivisionVisible(boolean value)
    {
        if(value) {
            if(lastDivision!=null) lastDivision.setVisibility(View.VISIBLE);
        }
        else {
            if(lastDivision!=null) lastDivision.setVisibility(View.INVISIBLE);
        }
    }

    public void setStartDateTime(String startTime)
    {
        startDateTime = startTime;
    }

    public void setStartTime(String startTime)
    {
        // Only the label changes; startDateTime, which the tap reports, is set separately through
        // setStartDateTime.
        if(startTimeText!=null) startTimeText.setText(startTime);
    }

    public void setVisibleActivity(boolean value)
    {
        if(value) {
            if(activityIcon!=null) activityIcon.setVisibility(View.VISIBLE);
        }
        else {
            if(activityIcon!=null) activityIcon.setVisibility(View.INVISIBLE);
        }
    }

    public void setVisibleSymptom(boolean value)
    {
        if(value) {
            if(symptomIcon!=null) symptomIcon.setVisibility(View.VISIBLE);
        }
        else {
            if(symptomIcon!=null) symptomIcon.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Joins the symptoms and then the activities into one comma-separated text.
     */
    public void bind(List<String> symptomList, List<String> activityList) {
        // The setters turn empty lists into null, so the checks below only need to handle a null
        // list or a list that holds names.
        setSymptomList(symptomList);
        setActivityList(activityList);

        String descText = "";

        if(this.symptomList!=null && this.symptomList.isEmpty()==false) {
            for(int i = 0; i < this.symptomList.size(); i++) {
                Logger.error("PatientRecordItemView", "symptomList[" + String.valueOf(i) + "] :: " + this.symptomList.get(i));
                // Every name except the last gets ", " after it. For example, ["Cough", "Fever"]
                // builds "Cough, Fever".
                if(i < this.symptomList.size() - 1) {
                    descText += (this.symptomList.get(i) + ", ");
                }else {
                    descText += this.symptomList.get(i);
                }
            }
        }

        if(this.activityList!=null && this.activityList.isEmpty()==false) {

            for(int i = 0; i < this.activityList.size(); i++) {
                Logger.error("PatientRecordItemView", "activityList[" + String.valueOf(i) + "] :: " + this.activityList.get(i));
                // A separator goes before the first activity only when there were symptoms, so the
                // text never starts with a comma. For example, symptoms ["Cough"] with activities
                // ["Walk", "Run"] build "Cough, Walk, Run", and activities alone build "Walk,
                // Run".
                if(this.symptomList!=null && this.symptomList.isEmpty()==false && i == 0) {
                    descText += ", ";
                }
                if(i < this.activityList.size() - 1) {
                    descText += (this.activityList.get(i) + ", ");
                }else {
                    descText += this.activityList.get(i);
                }
            }
        }
        // When both lists are null or empty, the text is set to "".
        detailText.setText(descText);
    }

    /**
     * Taps that arrive within 500 ms of the last accepted one are dropped, so a double tap opens
     * the modify screen once.
     */
    public DebouncedClickListener clickListener = new DebouncedClickListener(/* minimum interval millis */ 500L) {
        @Override
        public void onDebouncedClick(View v) {
            switch(v.getId()) {
                case R.id.patient_record:
                    if(recordListener != null) {
                        // Passes the lists as they stand at tap time, which may be null after an
                        // empty bind.
                        recordListener.showModifyFragment(startDateTime, endDateTime, symptomList, activityList);
                    }
                    break;

                default:
                    break;
            }
        }
    };
}

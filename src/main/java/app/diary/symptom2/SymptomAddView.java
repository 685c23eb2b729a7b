/*
 * Builds one day section of the diary: an optional date header, an add button and a container that
 * is filled with PatientRecordItemView rows. Per-row settings are stored on this view first: the
 * record, its lists, its start time, the callback and the divider flags. addRecordItem then copies
 * them into a new row, so changing them later does not affect rows already added. A typical
 * sequence is setPatientRecordItem, then the divider and interface setters, then addRecordItem. A
 * debounced tap on the add button sends selectDate to the callback's showRecordFragment.
 */
package app.diary.symptom2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activity.DebouncedClickListener;
import app.db.model.RecordBuffer;
import app.util.DateUtils;

import com.zenrenor.mpatchandroidapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * SymptomAddView(ItemView 포함)
 */
public class SymptomAddView extends LinearLayout {

    public Context context = null;
    public View rootView = null;
    public RecordBuffer patientRecord = null;
    public LinearLayout recordContainer = null;
    public TextView dateText = null;
    public ImageView addButton = null;
    public LinearLayout spaceView = null;
    public LinearLayout dateLayout = null;

    /**
     * Holds the time already extracted by DateUtils.getTimeFromDateTime, not the full date-time
     * string.
     */
    public String startTime = null;

    public PatientRecordCallback recordListener = null;
    public List<String> symptomList = null;
    public List<String> activityList = null;

    public String selectDate = null;

    /**
     * Both flags start true and are reset to true in initViews; each row reads them only when it
     * is created.
     */
    public boolean firstDivisionVisible = true;
    public boolean lastDivisionVisible = true;

    public SymptomAddView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    // <editor-fold defaultstate="collapsed" desc="Main Method Section">
    public void initViews()
    {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = layoutInflater.inflate(R.layout.patient_record_symptom_layout, this, false);

        addView(rootView);

        recordContainer = (LinearLayout)rootView.findViewById(R.id.record_item);
        dateText = (TextView)rootView.findViewById(R.id.date);
        addButton = (ImageView)rootView.findViewById(R.id.symptom_add);
        spaceView = (LinearLayout)rootView.findViewById(R.id.space);
        dateLayout = (LinearLayout)rootView.findViewById(R.id.date_layout);

        symptomList = new ArrayList<>();
        activityList = new ArrayList<>();

        if(addButton!=null) DebouncedClickListener.setOnClickListeners(clickListener, addButton);
        // The date header and its spacer start out GONE and take no space until
        // setDateLayoutVisible(true) is called.
        if(spaceView!=null) spaceView.setVisibility(View.GONE);
        if(dateLayout!=null) dateLayout.setVisibility(View.GONE);

        firstDivisionVisible = true;
        lastDivisionVisible = true;
    }


    /**
     * setPatientRecordItem must be called first: patientRecord is read without a null check. The
     * row's icons follow this view's stored lists, which hold the last record's lists, while its
     * text comes straight from the record.
     */
    public void addRecordItem() {

        PatientRecordItemView recordItem = new PatientRecordItemView(context);
        // Icons stay visible by default and are hidden only when the stored list is null or empty.
        // The setters already store null for an empty list, so the isEmpty branches catch only a
        // list assigned directly to the public field.
        if(symptomList==null) {
            recordItem.setVisibleSymptom(false);
        }else {
            if(symptomList.isEmpty()) {
                recordItem.setVisibleSymptom(false);
            }
        }
        if(activityList==null) {
            recordItem.setVisibleActivity(false);
        }else {
            if(activityList.isEmpty()){
                recordItem.setVisibleActivity(false);
            }
        }

        recordItem.setStartDateTime(patientRecord.startDateTime);
        recordItem.setEndDateTime(patientRecord.endDateTime);
        recordItem.setInterface(recordListener);
        recordItem.setFirstDivisionVisible(firstDivisionVisible);
        recordItem.setLastDivisionVisible(lastDivisionVisible);
        recordItem.setStartTime(startTime);
        // bind takes the record's own lists, so the row's text and its tap payload follow
        // patientRecord, not this view's fields.
        recordItem.bind(patientRecord.symptoms, patientRecord.activities);
        // Each call appends another row, and nothing here removes earlier rows.
        recordContainer.addView(recordItem);
    }

    public DebouncedClickListener clickListener = new DebouncedClickListener(/* minimum interval millis */ 500L) {
        @Override
        public void onDebouncedClick(View v) {
            switch(v.getId()) {
                case R.id.symptom_add:
                    if(recordListener != null) {
                        // Passes selectDate unchanged, which is null if setSelectDate was never
                        // called.
                        String dateText = selectDate;
                        recordListener.showRecordFragment(dateText);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * A null or empty list clears the stored one, so the icon state follows the current record.
     */
    public void setActivityList(List<String> listSymplomText) {
        activityList = null;
        if(listSymplomText==null) {
            return;
        }
        if(listSymplomText.isEmpty()) {
            return;
        }
        activityList = listSymplomText;
    }


    public void setDate(String date)
    {
        if(dateText!=null) dateText.setText(date);
    }

    /**
     * Only true has an effect; false leaves the header's current visibility unchanged.
     */
    public void setDateLayoutVisible(boolean value)
    {
        if(value) {
            if(spaceView!=null) spaceView.setVisibility(View.VISIBLE);
            if(dateLayout!=null) dateLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setFirstDivisionVisible(boolean value)
    {
        firstDivisionVisible = value;
    }

    public void setInterface(PatientRecordCallback listener)
    {
        recordListener = listener;
    }

    public void setLastDivisionVisible(boolean value)
    {
        lastDivisionVisible = value;
    }

    public void setPatientRecordItem(RecordBuffer item)
    {
        patientRecord = item;
        // A null item clears patientRecord but keeps the previous lists and start time, so
        // addRecordItem must not follow until a non-null record is set.
        if(item!=null) {
            setSymptomList(item.symptoms);
            setActivityList(item.activities);
            setStartTime(DateUtils.getTimeFromDateTime(item.startDateTime));
            setEndtime(DateUtils.getTimeFromDateTime(item.endDateTime));
        }
    }

    public void setSelectDate(String date)
    {
        selectDate = date;
    }

    public void setStartTime(String time)
    {
        startTime = time;
    }


    /**
     * Same rule as setActivityList: an empty list is stored as null, so addRecordItem hides the
     * symptom icon.
     */
    public void setSymptomList(List<String> listSymplomText) {
        symptomList = null;

        if(listSymplomText==null) {
            return;
        }
        if(listSymplomText.isEmpty()) {
            return;
        }
        symptomList = listSymplomText;
    }

    public void setEndtime(String dateTimeFromDateTime) {

    }

    // </editor-fold>
}

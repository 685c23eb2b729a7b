/*
 * Lets the user edit or delete one saved symptom diary record: it shows selectable symptom and
 * activity buttons, two free-text fields and start/end date and time fields, prefilled from the
 * public fields a caller sets before the view is created. Each button keeps its selected state as
 * a Boolean view tag; toggleSymptomButton flips that tag and its look, and the two reset methods
 * keep a "none" button and the specific buttons of the same group from being selected together. On
 * "completed" the click listener checks the times, gathers the selected texts and free text into
 * two lists, deletes the record file named after the old times and writes a JSON file named after
 * the new times. Time picks come back through timeSetListener, and deInit drops the view
 * references when the fragment is destroyed.
 */
package app.diary.symptom2;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import app.common.text.builder.StringBuilderHelper;
import app.file.FileManager;
import app.storage.file.FileUtils;
import app.storage.file.Logger;
import app.activity.DebouncedClickListener;
import app.activity.FileLogger;
import app.patientrecord.picker.DateTimePickedListener;
import app.patientrecord.picker.TimePickerFragment;
import app.server.ui.LogInitializer;
import app.util.DateUtils;

import com.google.gson.Gson;

import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqInsertSymptomRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own editor-action listener for the two free-text fields and as the touch listener of
 * the outer layout, so both paths can hide the soft keyboard.
 */
public class PatientRecordModifyFragment extends Fragment implements TextView.OnEditorActionListener, View.OnTouchListener {
    /**
     * Log tag taken from the simple class name.
     */
    public final static String TAG = PatientRecordModifyFragment.class.getSimpleName();

    /**
     * Application context when an activity is attached, else the inflater's context; it feeds
     * FileManager, FileUtils paths, the input method service and LogInitializer, and deInit sets
     * it to null.
     */
    public Context context = null;
    public View rootView = null;
    /**
     * Looked up once in onCreateView and used only by hideKeyboard, which skips its work once
     * deInit has set this to null.
     */
    public InputMethodManager inputMethodManager = null;

    public LinearLayout touchLayout = null;
    public LinearLayout recordLayout = null;

    public ImageView exitButton = null;
    public ImageView firstQuestionIcon = null;

    public TextView symptomNoneView = null;
    public TextView quickHeartView = null;
    public TextView heartbeatView = null;
    public TextView dizzinessView = null;
    public TextView vomitingView = null;
    public TextView headacheView = null;
    public TextView breathingView = null;
    public EditText symptomEditText = null;
    public ImageView thirdQuestionIcon = null;

    public TextView activityNoneView = null;
    public TextView joggingView = null;
    public TextView foodView = null;
    public TextView walkView = null;
    public TextView dischargeView = null;
    public TextView hikingView = null;
    public EditText activityEditText = null;
    public ImageView fourthQuestionIcon = null;

    public TextView startDateView = null;
    public TextView startTimeView = null;
    public TextView endDateView = null;
    public TextView endTimeView = null;

    public LinearLayout completedLayout = null;
    public LinearLayout deletedLayout = null;
    public TextView statusMessageView = null;

    /**
     * Start of the record being edited, with time of day. The caller must set it before
     * onCreateView so the start views are prefilled; "completed" and "deleted" also use it, with
     * colons removed, to rebuild the name of the old record file.
     */
    public String startDateTime = null;
    /**
     * End of the record being edited, used the same way as startDateTime for the end views and the
     * old file name.
     */
    public String endDateTime = null;
    /**
     * Read from the measurement-code file in onCreateView and written into each saved record.
     */
    public String measurementCode = null;

    /**
     * Symptom texts of the record being edited, set by the caller before onCreateView; each entry
     * either selects a matching button or is put into the symptom free-text field.
     */
    public List<String> symptomList;
    /**
     * Activity texts of the record being edited, handled like symptomList but against the activity
     * buttons and the activity free-text field.
     */
    public List<String> activityList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateView()");
        // The application context is preferred; the inflater's context is only a fallback when no
        // activity is attached yet.
        if(this.getActivity() != null) {
            context = this.getActivity().getApplicationContext();
        }

        if(inflater != null) {
            if(context == null) {
                context = inflater.getContext();
            }

            rootView = inflater.inflate(R.layout.patient_record_modify_fragment, container, false);
        }

        getActivity();
        FileManager fileManager = FileManager.getInstance(context);
        // getFile returns the file's text for the current measurement code path.
        measurementCode = fileManager.getFile(FileUtils.getMeasurementCodePath(context));

        // With no stored code, or an empty one, the record is saved under the literal fallback
        // code instead.
        if (measurementCode == null || measurementCode.isEmpty()) {
            measurementCode = "AAAAAA";
        }

        inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        touchLayout = (LinearLayout) rootView.findViewById(R.id.touch);
        recordLayout = (LinearLayout) rootView.findViewById(R.id.record_layout);
        TextView measurementTime = (TextView) rootView.findViewById(R.id.measurement_time);
        TextView heartrate = (TextView) rootView.findViewById(R.id.heartrate);
        TextView activity = (TextView) rootView.findViewById(R.id.imu_activity);
        ImageView measurementTimeIcon = (ImageView) rootView.findViewById(R.id.measurement_time_icon);
        ImageView heartrateIcon = (ImageView) rootView.findViewById(R.id.heartrate_icon);
        ImageView activityIcon = (ImageView) rootView.findViewById(R.id.imu_activity_icon);
        exitButton = (ImageView) rootView.findViewById(R.id.exit);
        firstQuestionIcon = (ImageView) rootView.findViewById(R.id.first_question_select);

        symptomNoneView = (TextView) rootView.findViewById(R.id.diary_symptom_none);
        quickHeartView = (TextView) rootView.findViewById(R.id.diary_activity_quick_heart);
        heartbeatView = (TextView) rootView.findViewById(R.id.diary_activity_heartbeat);
        dizzinessView = (TextView) rootView.findViewById(R.id.diary_activity_dizziness);
        vomitingView = (TextView) rootView.findViewById(R.id.diary_activity_vomiting);
        headacheView = (TextView) rootView.findViewById(R.id.diary_activity_headache);
        breathingView = (TextView) rootView.findViewById(R.id.diary_activity_difficulty_in_breathing);
        symptomEditText = (EditText) rootView.findViewById(R.id.diary_symptom_etc);

        thirdQuestionIcon = (ImageView) rootView.findViewById(R.id.third_question_select);

        activityNoneView = (TextView) rootView.findViewById(R.id.diary_activity_none);
        joggingView = (TextView) rootView.findViewById(R.id.diary_activity_jogging);
        foodView = (TextView) rootView.findViewById(R.id.diary_activity_food);
        walkView = (TextView) rootView.findViewById(R.id.diary_activity_walk);
        dischargeView = (TextView) rootView.findViewById(R.id.diary_activity_discharge);
        hikingView = (TextView) rootView.findViewById(R.id.diary_activity_hiking);
        activityEditText = (EditText) rootView.findViewById(R.id.diary_activity_etc);

        fourthQuestionIcon = (ImageView) rootView.findViewById(R.id.fourth_question_select);

        startDateView = (TextView) rootView.findViewById(R.id.start_date);
        startTimeView = (TextView) rootView.findViewById(R.id.start_time);
        endDateView = (TextView) rootView.findViewById(R.id.end_date);
        endTimeView = (TextView) rootView.findViewById(R.id.end_time);

        completedLayout = (LinearLayout) rootView.findViewById(R.id.completed);
        deletedLayout = (LinearLayout) rootView.findViewById(R.id.deleted);
        statusMessageView = (TextView) rootView.findViewById(R.id.status_msg);

        // All buttons, time fields, both free-text fields and both action layouts share one
        // debounced listener that switches on the view id; the free-text fields and recordLayout
        // have no case in that switch, so clicks on them do nothing there.
        DebouncedClickListener.setOnClickListeners(clickListener, recordLayout);
        DebouncedClickListener.setOnClickListeners(clickListener, exitButton);
        DebouncedClickListener.setOnClickListeners(clickListener, startTimeView);
        DebouncedClickListener.setOnClickListeners(clickListener, endTimeView);

        DebouncedClickListener.setOnClickListeners(clickListener, symptomNoneView);
        DebouncedClickListener.setOnClickListeners(clickListener, quickHeartView);
        DebouncedClickListener.setOnClickListeners(clickListener, heartbeatView);
        DebouncedClickListener.setOnClickListeners(clickListener, dizzinessView);
        DebouncedClickListener.setOnClickListeners(clickListener, vomitingView);
        DebouncedClickListener.setOnClickListeners(clickListener, headacheView);
        DebouncedClickListener.setOnClickListeners(clickListener, breathingView);

        DebouncedClickListener.setOnClickListeners(clickListener, activityNoneView);
        DebouncedClickListener.setOnClickListeners(clickListener, joggingView);
        DebouncedClickListener.setOnClickListeners(clickListener, foodView);
        DebouncedClickListener.setOnClickListeners(clickListener, walkView);
        DebouncedClickListener.setOnClickListeners(clickListener, dischargeView);
        DebouncedClickListener.setOnClickListeners(clickListener, hikingView);
        DebouncedClickListener.setOnClickListeners(clickListener, symptomEditText);
        DebouncedClickListener.setOnClickListeners(clickListener, activityEditText);

        DebouncedClickListener.setOnClickListeners(clickListener, completedLayout);
        DebouncedClickListener.setOnClickListeners(clickListener, deletedLayout);

        // Both free-text fields show a "done" key, which onEditorAction turns into hiding the
        // keyboard.
        symptomEditText.setOnEditorActionListener(this);
        activityEditText.setOnEditorActionListener(this);
        symptomEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        activityEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Every specific button starts unselected; symptomNoneView gets its tag a few lines down,
        // before anything reads it.
        quickHeartView.setTag(false);
        heartbeatView.setTag(false);
        dizzinessView.setTag(false);
        vomitingView.setTag(false);
        headacheView.setTag(false);
        breathingView.setTag(false);

        activityNoneView.setTag(false);
        joggingView.setTag(false);
        foodView.setTag(false);
        walkView.setTag(false);
        dischargeView.setTag(false);
        hikingView.setTag(false);

        // The activity "none" button starts selected, and resetActivitySelection(true) clears the
        // five activity buttons so the group starts in a consistent state.
        activityNoneView.setTag(true);
        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, activityNoneView);
        activityNoneView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
        resetActivitySelection(true);

        // The same start state for the symptom group: "none" selected, all six specific symptom
        // buttons cleared.
        symptomNoneView.setTag(true);
        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, symptomNoneView);
        symptomNoneView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
        resetSymptomSelection(true);

        // All four date and time views start in the same gray text color used for unselected
        // buttons.
        StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, startDateView);
        StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, startTimeView);
        StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, endDateView);
        StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, endTimeView);

        // The views are prefilled only when the caller supplied a non-empty start time; otherwise
        // they keep their layout text.
        if(startDateTime != null && !startDateTime.isEmpty()) {
            if(startTimeView != null) {
                startTimeView.setText(DateUtils.getTimeFromDateTime(startDateTime));
            }
            if(startDateView != null) {
                startDateView.setText(DateUtils.getDateOnly(startDateTime));
            }
        }

        // The end views are handled the same way as the start views.
        if(endDateTime != null && !endDateTime.isEmpty()) {
            if(endTimeView != null) {
                endTimeView.setText(DateUtils.getTimeFromDateTime(endDateTime));
            }
            if(endDateView != null) {
                endDateView.setText(DateUtils.getDateOnly(endDateTime));
            }
        }

        // Each saved symptom is matched against the string resources; a match toggles its button,
        // which also deselects "none" because the button starts unselected. Text that matches
        // nothing goes into the free-text field, so with several unmatched entries only the last
        // one is shown, since each call replaces the field's text.
        if(isAdded() && symptomList != null && !symptomList.isEmpty()) {
            for (int i = 0; i < symptomList.size(); i++) {
                String symptom = symptomList.get(i);
                Logger.error(TAG, symptom);
                // Only this first comparison uses a plain equals; the others go through
                // StringBuilderHelper.matchesString.
                if (symptom.equals(getResources().getString(R.string.symptom_fast_heart_beat))) {
                    toggleSymptomButton(R.id.diary_activity_quick_heart);
                } else if (StringBuilderHelper.matchesString(this, R.string.symptom_diziness, symptom)) {
                    toggleSymptomButton(R.id.diary_activity_dizziness);
                } else if (StringBuilderHelper.matchesString(this, R.string.symptom_heart_poundung, symptom)) {
                    toggleSymptomButton(R.id.diary_activity_heartbeat);
                } else if (StringBuilderHelper.matchesString(this, R.string.symptom_headache, symptom)) {
                    toggleSymptomButton(R.id.diary_activity_headache);
                } else if (StringBuilderHelper.matchesString(this, R.string.symptom_difficulty_in_breadthing, symptom)) {
                    toggleSymptomButton(R.id.diary_activity_difficulty_in_breathing);
                } else if (StringBuilderHelper.matchesString(this, R.string.symptom_vomiting, symptom)) {
                    toggleSymptomButton(R.id.diary_activity_vomiting);
                } else {
                    if (symptomEditText != null) {
                        symptomEditText.setText(symptom);
                    }
                }
            }
        }

        // Saved activities are matched the same way against the activity resources; the activity
        // "none" text has no branch here, so it, like any unmatched entry, ends up in the activity
        // free-text field.
        if(isAdded() && activityList != null && !activityList.isEmpty()) {
            for (int i = 0; i < activityList.size(); i++) {
                String activityItem = activityList.get(i);
                Logger.error(TAG, activityItem);
                if (activityItem.equals(getResources().getString(R.string.activity_bathroom))) {
                    toggleSymptomButton(R.id.diary_activity_discharge);
                } else if (StringBuilderHelper.matchesString(this, R.string.activity_eating, activityItem)) {
                    toggleSymptomButton(R.id.diary_activity_food);
                } else if (StringBuilderHelper.matchesString(this, R.string.activity_jogging, activityItem)) {
                    toggleSymptomButton(R.id.diary_activity_jogging);
                } else if (StringBuilderHelper.matchesString(this, R.string.activity_walking, activityItem)) {
                    toggleSymptomButton(R.id.diary_activity_walk);
                } else if (StringBuilderHelper.matchesString(this, R.string.activity_climbing, activityItem)) {
                    toggleSymptomButton(R.id.diary_activity_hiking);
                } else {
                    if (activityEditText != null) {
                        activityEditText.setText(activityItem);
                    }
                }
            }
        }

        // A touch on the outer layout hides the keyboard; onTouch returns false, so the touch
        // still reaches other handlers.
        touchLayout.setOnTouchListener(this);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate()");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy()");
        // deInit runs before super.onDestroy so the keyboard is hidden while the edit fields and
        // input manager are still referenced.
        deInit();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Logger.info(TAG, "onLowMemory()");
        // Only asks the runtime to collect garbage; nothing held by this fragment is released
        // here.
        System.gc();
        super.onLowMemory();
    }

    /**
     * Hides the keyboard first, because that needs inputMethodManager and the edit fields, then
     * drops the stored times, views and context. Callbacks that arrive later find null views and,
     * where they check for null, skip their work; symptomList, activityList and measurementCode
     * are left as they are.
     */
    private void deInit() {
        Logger.error(TAG, "deInit()");
        hideKeyboard();
        startDateTime = null;
        endDateTime = null;

        rootView = null;

        touchLayout = null;
        recordLayout= null;

        inputMethodManager = null;

        exitButton = null;
        firstQuestionIcon = null;

        quickHeartView = null;
        heartbeatView = null;
        dizzinessView = null;
        vomitingView = null;
        headacheView = null;
        breathingView = null;
        symptomEditText = null;

        activityNoneView = null;
        joggingView = null;
        foodView = null;
        walkView = null;
        dischargeView = null;
        hikingView = null;
        activityEditText = null;
        symptomNoneView = null;

        thirdQuestionIcon = null;
        fourthQuestionIcon = null;

        startDateView = null;
        startTimeView = null;
        endDateView = null;
        endTimeView = null;

        completedLayout = null;
        deletedLayout = null;
        statusMessageView = null;

        context = null;
        System.gc();
    }

    /**
     * Receives the picker's result and writes it into the start or end time view as zero-padded
     * "HH:mm"; the date callbacks are empty, so the date views keep only what onCreateView
     * prefilled.
     */
    public DateTimePickedListener timeSetListener = new DateTimePickedListener() {
        @Override
        public void onEndTime(int hour, int minute) {
            // Values below 10 get a leading zero, so hour 9 and minute 5 become "09" and "05",
            // giving "09:05" below.
            String hour_selected = hour < 10 ? StringBuilderHelper.appendToString(hour, StringBuilderHelper.builderOf("0")) : String.valueOf(hour);
            String minute_selected = minute < 10 ? StringBuilderHelper.appendToString(minute, StringBuilderHelper.builderOf("0")) : String.valueOf(minute);
            if (endTimeView != null) {
                endTimeView.setText(hour_selected + ":" + minute_selected);
                StringBuilderHelper.setTextColorRes(PatientRecordModifyFragment.this, R.color.main_color_666666, endTimeView);
            }
        }

        @Override
        public void onStartTime(int hour, int minute) {
            // Same zero-padding as onEndTime; for example hour 14 and minute 30 stay "14" and
            // "30", giving "14:30".
            String hour_selected = hour < 10 ? StringBuilderHelper.appendToString(hour, StringBuilderHelper.builderOf("0")) : String.valueOf(hour);
            String minute_selected = minute < 10 ? StringBuilderHelper.appendToString(minute, StringBuilderHelper.builderOf("0")) : String.valueOf(minute);

            if (startTimeView != null) {
                startTimeView.setText(hour_selected + ":" + minute_selected);
                StringBuilderHelper.setTextColorRes(PatientRecordModifyFragment.this, R.color.main_color_666666, startTimeView);
            }

        }

        @Override
        public void onEndDate(int year, int month, int day) {
        }

        @Override
        public void onStartDate(int year, int month, int day) {
        }
    };

    /**
     * One listener, constructed with the value 250, handles every button by view id. Each
     * selection also highlights the number icon of its question: 1 for symptoms, 3 for activities,
     * 4 for the time fields.
     */
    public DebouncedClickListener clickListener = new DebouncedClickListener(250) {
        @Override
        public void onDebouncedClick(View v) {
            int viewId = v.getId();
            switch (viewId) {
                case R.id.exit:
                    // Leaves without saving by popping this fragment off the back stack.
                    getFragmentManager().popBackStack();
                    break;
                case R.id.start_time:
                    selectQuestion(PatientRecordModifyFragment.this, 4);
                    // true opens the picker for the start time; the end-time case below passes
                    // false.
                    showTimePicker(true);
                    break;
                case R.id.end_time:
                    selectQuestion(PatientRecordModifyFragment.this, 4);
                    showTimePicker(false);
                    break;
                case R.id.diary_symptom_none:
                case R.id.diary_activity_quick_heart:
                case R.id.diary_activity_heartbeat:
                case R.id.diary_activity_dizziness:
                case R.id.diary_activity_vomiting:
                case R.id.diary_activity_headache:
                case R.id.diary_activity_difficulty_in_breathing:
                    selectQuestion(PatientRecordModifyFragment.this, 1);
                    // The symptom ids, including "none", share one toggle method, which also keeps
                    // "none" and the specific symptoms mutually exclusive.
                    toggleSymptomButton(v.getId());
                    break;
                case R.id.diary_activity_none:
                case R.id.diary_activity_jogging:
                case R.id.diary_activity_food:
                case R.id.diary_activity_walk:
                case R.id.diary_activity_discharge:
                case R.id.diary_activity_hiking:
                    selectQuestion(PatientRecordModifyFragment.this, 3);
                    toggleSymptomButton(v.getId());
                    break;
                case R.id.completed:
                    // These locals shadow the fields of the same names, which is why the file code
                    // below reaches the fields as PatientRecordModifyFragment.this.startDateTime
                    // and endDateTime.
                    StringBuilder startDateTime = new StringBuilder();
                    StringBuilderHelper.appendText(startDateView, startDateTime, " ");
                    // The returned string is the date text, a space and the time text taken
                    // together, even though the variable is named startTime.
                    String startTime = StringBuilderHelper.appendAndGet(startTimeView, startDateTime);
                    StringBuilder endDateTime = new StringBuilder();
                    StringBuilderHelper.appendText(endDateView, endDateTime, " ");
                    String endTime = StringBuilderHelper.appendAndGet(endTimeView, endDateTime);
                    // The start time stored for the current measurement is read from its own file
                    // and compared with the chosen start.
                    String currentStartTime = FileManager.getInstance(context).getFile(FileUtils.getStartTimePath(context));
                    // Three checks in order, each with its own message on failure: the stored
                    // measurement start against the chosen start (message 03), then the chosen
                    // start against the chosen end (message 02), then at least one symptom or
                    // activity (message 01).
                    if(DateUtils.isEndNotBefore(currentStartTime, startTime)) {
                        if(DateUtils.isEndNotBefore(startTime, endTime)) {
                            List<String> symptomList = null;
                            List<String> activityList = null;
                            if (isAdded()) {
                                // The free text comes first in the list, followed by the text of
                                // each selected symptom button in a fixed order; the "none" button
                                // adds nothing.
                                symptomList = new ArrayList<>();

                                if(symptomEditText != null) {
                                    if(symptomEditText.getText().toString() != null && !symptomEditText.getText().toString().isEmpty()) {
                                        symptomList.add(symptomEditText.getText().toString());
                                    }
                                }

                                // The tag cast relies on onCreateView having given every button a
                                // Boolean tag.
                                if (quickHeartView != null && (Boolean)quickHeartView.getTag()) {
                                    StringBuilderHelper.addTextTo(quickHeartView, symptomList);
                                }

                                if (heartbeatView != null && (Boolean)heartbeatView.getTag()) {
                                    StringBuilderHelper.addTextTo(heartbeatView, symptomList);
                                }

                                if (dizzinessView != null && (Boolean)dizzinessView.getTag()) {
                                    StringBuilderHelper.addTextTo(dizzinessView, symptomList);
                                }

                                if (vomitingView != null && (Boolean)vomitingView.getTag()) {
                                    StringBuilderHelper.addTextTo(vomitingView, symptomList);
                                }

                                if (headacheView != null && (Boolean)headacheView.getTag()) {
                                    StringBuilderHelper.addTextTo(headacheView, symptomList);
                                }

                                if (breathingView != null && (Boolean)breathingView.getTag()) {
                                    StringBuilderHelper.addTextTo(breathingView, symptomList);
                                }

                            }

                            if (isAdded()) {
                                // Built the same way as the symptom list: free text first, then
                                // each selected activity button's text.
                                activityList = new ArrayList<>();

                                if(activityEditText != null) {
                                    if(activityEditText.getText().toString() != null && !activityEditText.getText().toString().isEmpty()) {
                                        activityList.add(activityEditText.getText().toString());
                                    }
                                }

                                if (joggingView != null && (Boolean)joggingView.getTag()) {
                                    StringBuilderHelper.addTextTo(joggingView, activityList);
                                }

                                if (foodView != null && (Boolean)foodView.getTag()) {
                                    StringBuilderHelper.addTextTo(foodView, activityList);
                                }

                                if (walkView != null && (Boolean)walkView.getTag()) {
                                    StringBuilderHelper.addTextTo(walkView, activityList);
                                }

                                if (dischargeView != null && (Boolean)dischargeView.getTag()) {
                                    StringBuilderHelper.addTextTo(dischargeView, activityList);
                                }

                                if (hikingView != null && (Boolean)hikingView.getTag()) {
                                    StringBuilderHelper.addTextTo(hikingView, activityList);
                                }

                            }

                            // A record with only "none" selected in both groups and both text
                            // fields empty yields two empty lists and is not saved.
                            if (!symptomList.isEmpty() || !activityList.isEmpty()) {
                                // The record file is named after its times, so the old file is removed first
                                if(PatientRecordModifyFragment.this.startDateTime != null && PatientRecordModifyFragment.this.endDateTime != null) {
                                    // The old name is the stored start and end with colons
                                    // removed, joined by "_" and ending in ".txt"; for example a
                                    // time part "10:05:00" becomes "100500" in the name.
                                    String old_file_path = FileUtils.getSymptomDir() + PatientRecordModifyFragment.this.startDateTime.replaceAll(":", "") + "_" + PatientRecordModifyFragment.this.endDateTime.replaceAll(":", "") + ".txt";
                                    Logger.error(TAG, "1");
                                    if(FileUtils.fileExists(old_file_path)) {
                                        Logger.error(TAG, "2");
                                        FileUtils.deleteFile(old_file_path);
                                    }
                                }
                                // The same date and time strings are built again from the same
                                // views to name and fill the new record.
                                StringBuilder start_date_builder = new StringBuilder();
                                StringBuilderHelper.appendText(startDateView, start_date_builder, " ");
                                String start_time = StringBuilderHelper.appendAndGet(startTimeView, start_date_builder);
                                StringBuilder end_date_builder = new StringBuilder();
                                StringBuilderHelper.appendText(endDateView, end_date_builder, " ");
                                String end_time = StringBuilderHelper.appendAndGet(endTimeView, end_date_builder);
                                // Seconds ":00" are added to each time before the colons are
                                // stripped, so a time "10:05" in a view becomes "100500" in the
                                // file name, matching the form of the old names.
                                String newFilePath = FileUtils.getSymptomDir() + start_time+":00" + "_" + end_time+":00" + ".txt";
                                // replaceAll removes every colon in the whole path, not only those
                                // in the times.
                                newFilePath=newFilePath.replaceAll(":","");
                                // The record keeps the colons, holding the measurement code, both
                                // lists and the start and end with ":00" seconds, and is written
                                // as Gson JSON to the new path.
                                CReqInsertSymptomRecord symptomInfo = new CReqInsertSymptomRecord(measurementCode, symptomList, activityList, StringBuilderHelper.concat(start_time,":00"), StringBuilderHelper.concat(end_time, ":00"));
                                String jsonString = new Gson().toJson(symptomInfo);
                                FileUtils.writeFile(newFilePath, jsonString, false);

                                // Category 4 writes the saved JSON to the file log with the
                                // "[Record_Info]" prefix.
                                logMessage("DEBUG", 4, jsonString);

                                getFragmentManager().popBackStack();

                            } else {
                                // Each error path writes only a status message and keeps the
                                // fragment open so the user can correct the form.
                                if (isAdded() && statusMessageView != null) {
                                    statusMessageView.setText(getResources().getString(R.string.record_add_modify_error_msg_01));
                                }
                            }
                        }else {
                            if (isAdded() && statusMessageView != null) {
                                statusMessageView.setText(getResources().getString(R.string.record_add_modify_error_msg_02));
                            }
                        }
                    }else {
                        if (isAdded() && statusMessageView != null) {
                            statusMessageView.setText(getResources().getString(R.string.record_add_modify_error_msg_03));
                        }
                    }
                    break;
                case R.id.deleted:
                    // Deletes the file named from the stored times, built the same way as on save;
                    // without both stored times nothing is deleted, and either way the fragment is
                    // popped.
                    if (PatientRecordModifyFragment.this.startDateTime != null && PatientRecordModifyFragment.this.endDateTime != null) {
                        String old_file_path = FileUtils.getSymptomDir() + PatientRecordModifyFragment.this.startDateTime.replaceAll(":", "") + "_" + PatientRecordModifyFragment.this.endDateTime.replaceAll(":", "") + ".txt";
                        FileUtils.deleteFile(old_file_path);
                        // Category 6 logs the deleted path under the "[Message]" prefix.
                        logMessage("DEBUG", 6, "patient record delete file path - "+old_file_path);
                    }
                    getFragmentManager().popBackStack();
                    break;
            }
        }
    };

    // Highlights the number icon of the given question
    public static void selectQuestion(PatientRecordModifyFragment context, int idx) {
        // Kept static with the fragment passed in, so callers only need a fragment reference.
        context.updateQuestionIcons(idx);
    }

    /**
     * Flips the Boolean tag of the button with this id and sets its look to match: the select
     * background with white text when selected, the normal background with gray text when not.
     * Selecting a specific item clears its group's "none" button, and selecting "none" clears
     * every specific item of its group; deselecting touches no other button. Ids not listed are
     * ignored, and a button whose view is already null is skipped.
     */
    public final void toggleSymptomButton(int id) {
        switch (id) {
            case R.id.diary_symptom_none:
                if(symptomNoneView != null) {
                    // Deselecting "none" leaves the specific buttons unselected, so the symptom
                    // group can end up with nothing selected.
                    if ((boolean) symptomNoneView.getTag()) {
                        symptomNoneView.setTag(false);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, symptomNoneView);
                        StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, symptomNoneView);
                    } else {
                        symptomNoneView.setTag(true);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, symptomNoneView);
                        symptomNoneView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        // true clears all six specific symptom buttons, so "none" is never shown
                        // next to a symptom.
                        resetSymptomSelection(true);
                    }
                }
                break;
            case R.id.diary_activity_quick_heart:
                if(quickHeartView != null) {
                    if ((boolean) quickHeartView.getTag()) {
                        quickHeartView.setTag(false);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, quickHeartView);
                        StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, quickHeartView);
                    } else {
                        quickHeartView.setTag(true);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, quickHeartView);
                        quickHeartView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        // false clears only the symptom "none" button; the other selected symptoms
                        // stay selected.
                        resetSymptomSelection(false);
                    }
                }
                break;
            case R.id.diary_activity_heartbeat:
                if(heartbeatView != null) {
                    if ((boolean) heartbeatView.getTag()) {
                        heartbeatView.setTag(false);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, heartbeatView);
                        StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, heartbeatView);
                    } else {
                        heartbeatView.setTag(true);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, heartbeatView);
                        heartbeatView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetSymptomSelection(false);
                    }
                }
                break;
            case R.id.diary_activity_dizziness:
                if(dizzinessView != null) {
                    if ((boolean) dizzinessView.getTag()) {
                        dizzinessView.setTag(false);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, dizzinessView);
                        StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, dizzinessView);
                    } else {
                        dizzinessView.setTag(true);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, dizzinessView);
                        dizzinessView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetSymptomSelection(false);
                    }
                }
                break;
            case R.id.diary_activity_vomiting:
                if(vomitingView != null) {
                    if ((boolean) vomitingView.getTag()) {
                        vomitingView.setTag(false);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, vomitingView);
                        StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, vomitingView);
                    } else {
                        vomitingView.setTag(true);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, vomitingView);
                        vomitingView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetSymptomSelection(false);
                    }
                }
                break;
            case R.id.diary_activity_headache:
                if(headacheView != null) {
                    if ((boolean) headacheView.getTag()) {
                        headacheView.setTag(false);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, headacheView);
                        StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, headacheView);
                    } else {
                        headacheView.setTag(true);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, headacheView);
                        headacheView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetSymptomSelection(false);
                    }
                }
                break;
            case R.id.diary_activity_difficulty_in_breathing:
                if(breathingView != null) {
                    if ((boolean) breathingView.getTag()) {
                        breathingView.setTag(false);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, breathingView);
                        StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, breathingView);
                    } else {
                        breathingView.setTag(true);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, breathingView);
                        breathingView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetSymptomSelection(false);
                    }
                }
                break;
            case R.id.diary_activity_none:
                if(activityNoneView != null) {
                    if ((boolean) activityNoneView.getTag()) {
                        activityNoneView.setTag(false);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, activityNoneView);
                        StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, activityNoneView);
                    } else {
                        activityNoneView.setTag(true);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, activityNoneView);
                        activityNoneView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        // Selecting activity "none" clears the five specific activity buttons.
                        resetActivitySelection(true);
                    }
                }
                break;
            case R.id.diary_activity_jogging:
                if(joggingView != null) {
                    if ((boolean) joggingView.getTag()) {
                        joggingView.setTag(false);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, joggingView);
                        StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, joggingView);
                    } else {
                        joggingView.setTag(true);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, joggingView);
                        joggingView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        // Selecting a specific activity clears only the activity "none" button, so
                        // several activities can be selected at once.
                        resetActivitySelection(false);
                    }
                }
                break;
            case R.id.diary_activity_food:
                if(foodView != null) {
                    if ((boolean) foodView.getTag()) {
                        foodView.setTag(false);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, foodView);
                        StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, foodView);
                    } else {
                        foodView.setTag(true);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, foodView);
                        foodView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetActivitySelection(false);
                    }
                }
                break;
            case R.id.diary_activity_walk:
                if(walkView != null) {
                    if ((boolean) walkView.getTag()) {
                        walkView.setTag(false);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, walkView);
                        StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, walkView);
                    } else {
                        walkView.setTag(true);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, walkView);
                        walkView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetActivitySelection(false);
                    }
                }
                break;
            case R.id.diary_activity_discharge:
                if(dischargeView != null) {
                    if ((boolean) dischargeView.getTag()) {
                        dischargeView.setTag(false);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, dischargeView);
                        StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, dischargeView);
                    } else {
                        dischargeView.setTag(true);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, dischargeView);
                        dischargeView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetActivitySelection(false);
                    }
                }
                break;
            case R.id.diary_activity_hiking:
                if(hikingView != null) {
                    if ((boolean) hikingView.getTag()) {
                        hikingView.setTag(false);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, hikingView);
                        StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, hikingView);
                    } else {
                        hikingView.setTag(true);
                        StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, hikingView);
                        hikingView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetActivitySelection(false);
                    }
                }
                break;
        }
    }

    /**
     * Highlights one question number icon and sets the other two to normal. Only 1, 3 and 4 are
     * handled, since the form has no second-question icon; any other value changes nothing.
     */
    public final void updateQuestionIcons(int idx) {
        switch (idx) {
            case 1:
                if(firstQuestionIcon != null) {firstQuestionIcon.setImageResource(R.mipmap.num_select);}
                if(thirdQuestionIcon != null) {thirdQuestionIcon.setImageResource(R.mipmap.num_normal);}
                if(fourthQuestionIcon != null) {fourthQuestionIcon.setImageResource(R.mipmap.num_normal);}
                break;
            case 3:
                if(firstQuestionIcon != null) {firstQuestionIcon.setImageResource(R.mipmap.num_normal);}
                if(thirdQuestionIcon != null) {thirdQuestionIcon.setImageResource(R.mipmap.num_select);}
                if(fourthQuestionIcon != null) {fourthQuestionIcon.setImageResource(R.mipmap.num_normal);}
                break;
            case 4:
                if(firstQuestionIcon != null) {firstQuestionIcon.setImageResource(R.mipmap.num_normal);}
                if(thirdQuestionIcon != null) {thirdQuestionIcon.setImageResource(R.mipmap.num_normal);}
                if(fourthQuestionIcon != null) {fourthQuestionIcon.setImageResource(R.mipmap.num_select);}
                break;
        }
    }

    /**
     * true clears the five specific activity buttons, used when "none" is selected; false clears
     * only the "none" button, used when a specific activity is selected. Each cleared button gets
     * the false tag and the normal look, whatever its state before.
     */
    public final void resetActivitySelection(boolean isNone) {
        if (isNone) {
            if(joggingView != null) {
                joggingView.setTag(false);
                StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, joggingView);
                StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, joggingView);
            }
            if(hikingView != null) {
                hikingView.setTag(false);
                StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, hikingView);
                StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, hikingView);
            }
            if(walkView != null) {
                walkView.setTag(false);
                StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, walkView);
                StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, walkView);
            }
            if(foodView != null) {
                foodView.setTag(false);
                StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, foodView);
                StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, foodView);
            }
            if(dischargeView != null) {
                dischargeView.setTag(false);
                StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, dischargeView);
                StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, dischargeView);
            }
        } else {
            if(activityNoneView != null) {
                activityNoneView.setTag(false);
                StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, activityNoneView);
                StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, activityNoneView);
            }
        }
    }
    /**
     * The symptom counterpart of resetActivitySelection: true clears the six specific symptom
     * buttons, false clears only the symptom "none" button.
     */
    public final void resetSymptomSelection(boolean isNone) {
        if (isNone) {
            if(quickHeartView != null) {
                quickHeartView.setTag(false);
                StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, quickHeartView);
                StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, quickHeartView);
            }
            if(heartbeatView != null) {
                heartbeatView.setTag(false);
                StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, heartbeatView);
                StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, heartbeatView);
            }
            if(dizzinessView != null) {
                dizzinessView.setTag(false);
                StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, dizzinessView);
                StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, dizzinessView);
            }
            if(vomitingView != null) {
                vomitingView.setTag(false);
                StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, vomitingView);
                StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, vomitingView);
            }
            if(headacheView != null) {
                headacheView.setTag(false);
                StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, headacheView);
                StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, headacheView);
            }
            if(breathingView != null) {
                breathingView.setTag(false);
                StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, breathingView);
                StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, breathingView);
            }
        } else {
            if(symptomNoneView != null) {
                symptomNoneView.setTag(false);
                StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, symptomNoneView);
                StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, symptomNoneView);
            }
        }
    }
    /**
     * Hides the soft keyboard through the window token of each edit field. It does nothing once
     * deInit has cleared the input manager, and skips any field that is already null.
     */
    public final void hideKeyboard() {
        if (inputMethodManager != null) {
            if(activityEditText != null) {
                inputMethodManager.hideSoftInputFromWindow(activityEditText.getWindowToken(), 0);
            }
            if(symptomEditText != null) {
                inputMethodManager.hideSoftInputFromWindow(symptomEditText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Opens a time picker that reports back through timeSetListener, with isStart telling it
     * whether to call onStartTime or onEndTime. It is seeded from the current "HH:mm" text of the
     * matching view.
     */
    public final void showTimePicker(boolean isStart) {
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        timePickerFragment.listener = timeSetListener;
        timePickerFragment.isStart = isStart;
        if (isStart) {
            if(startTimeView != null) {
                try {
                    // The first two characters are taken as the hour; an hour of 0 is not passed
                    // on, so "00:30" leaves the picker's own default hour.
                    int currentHour = Integer.parseInt(DateUtils.getHourOfDateTime(startTimeView.getText().toString().substring(0, 2)));
                    if (currentHour > 0) {
                        timePickerFragment.hour = currentHour;
                    }

                    // Everything after the colon at index 3 is the minute; for "09:05" this gives
                    // "05", which parses to 5 and is passed on since 0 and above are accepted.
                    int currentMinute = Integer.parseInt(DateUtils.getMinuteOfDateTime(startTimeView.getText().toString().substring(3)));
                    if (currentMinute >= 0) {
                        timePickerFragment.minute = currentMinute;
                    }
                } catch (NumberFormatException ne) {
                    ne.printStackTrace();
                }
            }
        } else {
            if(endTimeView != null) {
                try {
                    int currentHour = Integer.parseInt(DateUtils.getHourOfDateTime(endTimeView.getText().toString().substring(0, 2)));
                    if (currentHour > 0) {
                        timePickerFragment.hour = currentHour;
                    }

                    int currentMinute = Integer.parseInt(DateUtils.getMinuteOfDateTime(endTimeView.getText().toString().substring(3)));
                    if (currentMinute >= 0) {
                        timePickerFragment.minute = currentMinute;
                    }
                } catch (NumberFormatException ne) {
                    ne.printStackTrace();
                }
            }
        }

        // Shown through the fragment manager that holds this fragment, with the tag "TimePicker".
        timePickerFragment.show(PatientRecordModifyFragment.this.getFragmentManager(), "TimePicker");
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v.getId() == R.id.diary_activity_etc) {
           if(actionId == EditorInfo.IME_ACTION_DONE) {
               hideKeyboard();
               return true;
           }
        } else if (v.getId() == R.id.diary_symptom_etc) {
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Hides the keyboard on every touch event on the outer layout, including each move, not
        // only the first press.
        hideKeyboard();
        return false;
    }

    // Writes the message to the file log, prefixed with its category tag
    public final void logMessage(String level, int module_category, String message){
        // Categories 0 to 7 each choose a bracketed prefix; any other category leaves ctgr empty,
        // so the message text itself is not written.
        String ctgr = "";
        switch (module_category) {
            case 0:
                ctgr = StringBuilderHelper.concat("[SBattery]", message);
                break;
            case 1:
                ctgr = StringBuilderHelper.concat("[Connection]", message);
                break;
            case 2:
                ctgr = StringBuilderHelper.concat("[Patch_lead]", message);
                break;
            case 3:
                ctgr = StringBuilderHelper.concat("[Bio_Info]", message);
                break;
            case 4:
                ctgr = StringBuilderHelper.concat("[Record_Info]", message);
                break;
            case 5:
                ctgr = StringBuilderHelper.concat("[MC100_Battery]", message);
                break;
            case 6:
                ctgr = StringBuilderHelper.concat("[Message]", message);
                break;
            case 7:
                ctgr = StringBuilderHelper.concat("[Measurement_Status]", message);
                break;
            default:
                break;
        }

        // The logger is initialized with the fragment's context before every write; after deInit
        // that context is null.
        LogInitializer.init(context);
        FileLogger.log(level, ctgr);

    }
}

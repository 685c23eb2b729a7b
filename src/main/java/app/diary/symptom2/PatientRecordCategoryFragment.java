/*
 * Builds the scrollable diary list, one block per day from the stored measurement start date up to
 * today, with the newest day on top. refreshRecordList reads each day's symptom files from the
 * symptom directory, parses them into records and adds one SymptomAddView per record, or a single
 * empty view for a day with none. Every view gets the shared callback, which routes a tap back
 * into showModifyFragment or showRecordFragment. Those two methods swap this list out of the
 * shared container for a form and push the swap onto the back stack, so Back brings the list back.
 */
package app.diary.symptom2;

import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.file.FileManager;
import app.db.model.RecordBuffer;
import app.storage.file.FileUtils;
import app.storage.file.Logger;
import app.storage.file.MessageHandler;
import app.model.symptom.SelectDiseaseResponse;
import app.util.DateUtils;

import com.zenrenor.mpatchandroidapp.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientRecordCategoryFragment extends Fragment implements MessageHandler, View.OnClickListener {

    /**
     * Application context when an activity is attached, otherwise the inflater's context; it is
     * passed to every SymptomAddView and to the file and date helpers.
     */
    public Context context = null;
    public View rootView = null;

    /**
     * Holds the day rows; refreshRecordList empties it before rebuilding, so calling it again
     * never duplicates rows.
     */
    public LinearLayout recordListLayout = null;

    /**
     * Keeps the last form that was opened; each open creates a new instance and overwrites the
     * field.
     */
    public SymptomRecordFragment recordFragment = null;
    public PatientRecordModifyFragment modifyFragment = null;

    @Override
    public void handleMessage(Message msg) {}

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
    public void onClick(View v) {}

    @Override
    public void onLowMemory() {
        // System.gc only asks the runtime to collect; nothing here frees memory directly.
        Logger.info("PatientRecordCategoryFragment", "onLowMemory()");

        System.gc();

        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        Logger.info("PatientRecordCategoryFragment", "onDestroy()");

        // Detaches the row views before the layout reference is dropped, so the rows do not keep
        // the old context reachable through the layout.
        if(recordListLayout != null) {
            recordListLayout.removeAllViews();
        }

        recordListLayout = null;

        context = null;
        rootView = null;

        System.gc();

        super.onDestroy();
    }

    /**
     * Opens the modify form only when both date and time are non-null and non-empty.
     */
    public PatientRecordCallback callback = new PatientRecordCallback() {
        @Override
        public void showModifyFragment(String date, String time, List<String> symptomList, List<String> activityList) {

            if (date != null && time != null) {
                if (!date.isEmpty() && !time.isEmpty()) {
                    PatientRecordCategoryFragment.this.showModifyFragment(date, time, symptomList, activityList);
                }
            }
        }

        @Override
        public void showRecordFragment(String recordDate) {
            PatientRecordCategoryFragment.this.showRecordFragment(recordDate);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.info("PatientRecordCategoryFragment", "onCreateView()");

        // The application context is preferred so the row views do not hold the activity.
        if (getActivity() != null) {
            context = getActivity().getApplicationContext();
        }

        if(inflater != null) {
            if(context == null) {
                context = inflater.getContext();
            }

            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.patient_record_symptom_category_layout, container, false);
        }

        if (rootView != null) {

            recordListLayout = rootView.findViewById(R.id.record_list);

            // The list is built on every view creation, so returning from a form through the back
            // stack reloads any records saved there.
            refreshRecordList();
        }

        return rootView;
    }

    /**
     * Rebuilds the whole list from files on disk; it must run after recordListLayout is set,
     * because the rows are added to that layout.
     */
    public void refreshRecordList() {
        Logger.error("PatientRecordCategoryFragment", "PatientRecordCategoryFragment Refresh~");

        if (recordListLayout != null) {
            recordListLayout.removeAllViews();
        }

        String startTime = FileManager.getInstance(context).getFile(FileUtils.getStartTimePath(context));
        // With no stored start time, no row is added and the list stays empty.
        if (!startTime.isEmpty()) {
            final String curDate = DateUtils.getCurrentDate();
            final String startDate = DateUtils.getDateOnly(startTime);

            int listCount = 0;

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date1 = dateFormat.parse(startDate);
                Date date2 = dateFormat.parse(curDate);

                // Whole days between start and today, e.g. 2024-01-01 to 2024-01-04 gives 3, so 4
                // rows; rounded, since a day across a clock change is 23 or 25 hours.
                long difference = date2.getTime() - date1.getTime();
                listCount = (int) Math.round(difference / (24 * 60 * 60 * 1000.0));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Counts down so the newest day is added first, e.g. listCount 3 adds start+3,
            // start+2, start+1, then the start day.
            for (int i = listCount; i >= 0; i--) {

                String date = getDateAfterDays(startDate, i);

                if (date != null && !date.isEmpty()) {
                    try {
                        Logger.error("PatientRecordCategoryFragment", "date[" + date + "]");

                        List<RecordBuffer> contentList = new ArrayList<>();
                        // The directory is listed again for each day, so a list of n days reads
                        // the file names n+1 times.
                        File[] dirFiles = FileUtils.listDirectory(FileUtils.getSymptomDir());
                        if (dirFiles != null && dirFiles.length > 0) {
                            // Sorting by name fixes the order of a day's records, and so which
                            // view shows the date header.
                            DateUtils.sortFilesByName(dirFiles);

                            for (int j = 0; j < dirFiles.length; j++) {
                                // A file belongs to the day when its name contains the yyyy-MM-dd
                                // string, e.g. any name holding 2024-01-03 goes under that day.
                                if (dirFiles[j].getName().contains(date)) {
                                    String filedata = FileUtils.readFileString(dirFiles[j].getPath());
                                    if (filedata != null && !filedata.isEmpty()) {
                                        // A JSONException here jumps to the catch after this day's
                                        // block, so none of this day's views are added, not even
                                        // the empty-day view; the loop then goes on with the next
                                        // day.
                                        JSONObject json = new JSONObject(filedata);
                                        SelectDiseaseResponse selectDiseaseResponse = new SelectDiseaseResponse(json);
                                        contentList.add(selectDiseaseResponse.result);
                                    }
                                }
                            }
                        }
                        if (!contentList.isEmpty()) {
                            for(int j = 0; j < contentList.size(); j++) {
                                SymptomAddView addView = new SymptomAddView(context);
                                // The first record carries the date header and hides the top
                                // divider; the last hides the bottom divider; a single record does
                                // both.
                                if (j == 0) {
                                    addView.setDateLayoutVisible(true);
                                    addView.setFirstDivisionVisible(false);
                                    if (contentList.size() == 1) {
                                        addView.setLastDivisionVisible(false);
                                    }
                                }
                                else if (j == contentList.size() - 1) {
                                    addView.setLastDivisionVisible(false);
                                }
                                addView.setInterface(callback);
                                final String rawTime = contentList.get(j).startDateTime;
                                // Record rows show the record's own start time; the empty-day row
                                // below shows the day's date instead.
                                String viewTime = DateUtils.formatRecordDateTime(context, rawTime);
                                addView.setDate(viewTime);
                                addView.setSelectDate(date);
                                addView.setPatientRecordItem(contentList.get(j));
                                addView.addRecordItem();
                                recordListLayout.addView(addView);
                            }
                        } else {
                            // A day without records still gets one row with its date header and
                            // the callback, so the day is listed.
                            SymptomAddView addView = new SymptomAddView(context);
                            addView.setDateLayoutVisible(true);
                            addView.setSelectDate(date);
                            addView.setInterface(callback);
                            final String viewTime = DateUtils.formatRecordDate(context, date);
                            addView.setDate(viewTime);
                            recordListLayout.addView(addView);
                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    // 시작 날짜(yyyy-MM-dd)로부터 지정한 일수 후의 날짜를 반환 (시작 날짜가 없으면 null)
    private static String getDateAfterDays(String startDate, int days) {
        if (startDate == null) {
            return null;
        }

        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date = dateFormat.parse(startDate);
        } catch (ParseException e) {}

        SimpleDateFormat resultFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add rolls over month and year ends and follows clock changes, which adding a
        // fixed number of milliseconds would not.
        calendar.add(Calendar.DATE, days);
        return resultFormat.format(calendar.getTime());
    }

    /**
     * Replaces the container with the new-record form, entering from the top and leaving at the
     * bottom.
     */
    public final void showRecordFragment(final String recordDate) {
        Slide slideOut = new Slide();
        slideOut.setSlideEdge(Gravity.BOTTOM);

        Slide slideIn = new Slide();
        slideIn.setSlideEdge(Gravity.TOP);

        recordFragment = new SymptomRecordFragment();
        recordFragment.recordDate = recordDate;
        recordFragment.setEnterTransition(slideIn);
        recordFragment.setReturnTransition(slideOut);

        // getFragmentManager is the manager that placed this fragment, so replacing
        // patient_fragment_container swaps this list for the form in that same container.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Reordering lets the manager merge and optimize the replace, which the Slide transitions
        // run on.
        transaction.setReorderingAllowed(true);
        transaction.replace(R.id.patient_fragment_container, recordFragment);
        // The null-named back stack entry makes Back undo the replace and bring this list fragment
        // back, which rebuilds the list.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Replaces the container with the modify form for the selected record and adds it to the back
     * stack.
     */
    public final void showModifyFragment(final String startDateTime, final String endDateTime, final List<String> symptomList, final List<String> activityList) {
        Slide slideOut = new Slide();
        slideOut.setSlideEdge(Gravity.BOTTOM);

        Slide slideIn = new Slide();
        slideIn.setSlideEdge(Gravity.TOP);

        // The form's fields are set before commit, so they are in place before its views are
        // created.
        modifyFragment = new PatientRecordModifyFragment();
        modifyFragment.symptomList = symptomList;
        modifyFragment.activityList = activityList;
        modifyFragment.startDateTime = startDateTime;
        modifyFragment.endDateTime = endDateTime;
        modifyFragment.setEnterTransition(slideIn);
        modifyFragment.setReturnTransition(slideOut);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setReorderingAllowed(true);
        transaction.replace(R.id.patient_fragment_container, modifyFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

}

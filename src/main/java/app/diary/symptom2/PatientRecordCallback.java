package app.diary.symptom2;

import java.util.List;

/**
 * Opens the record forms of the diary list: a record to modify, or a new record on a day.
 */
public interface PatientRecordCallback {
    void showModifyFragment(String startDateTime, String endDateTime, List<String> symptomList, List<String> activityList);

    void showRecordFragment(String recordDate);
}

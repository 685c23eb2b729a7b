/*
 * Receives picked start and end dates and times, with months from 1 to 12.
 */
package app.patientrecord.picker;

public interface DateTimePickedListener {

    void onEndDate(int year, int month, int day);

    void onEndTime(int hour, int minute);

    void onStartDate(int year, int month, int day);

    void onStartTime(int hour, int minute);
}

/*
 * One-method callback through which ElapsedTimeThread delivers each elapsed-time text, or "-" when
 * none can be computed.
 */
package app.diary.symptom;

public interface TimeCallback {
    public void onTimeChanged(String time);
}

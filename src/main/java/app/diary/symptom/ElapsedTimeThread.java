/*
 * Background thread that once a second turns the stored measurement start time and the current
 * time into elapsed-time text and hands it to the TimeCallback. It sends "-" when there is no
 * start time, no current time or no computable gap. The start time is read once in the
 * constructor, so a new start needs a new thread. Each pass also schedules an alarm-clock
 * broadcast one second ahead; the thread runs until it is interrupted.
 */
package app.diary.symptom;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.file.FileManager;
import app.storage.file.FileUtils;
import app.util.DateUtils;

import com.zenrenor.mpatchandroidapp.main.AlarmRecever;

import java.util.Calendar;

public class ElapsedTimeThread extends Thread {

    public Context context = null;
    public TimeCallback callback = null;
    public PendingIntent alarmIntent = null;
    public AlarmManager alarmManager = null;
    public boolean alarmSet = false;
    /**
     * Start-time text read once from the start-time file; an empty value is turned into "-" on the
     * first pass.
     */
    public String lastValue = "";

    public ElapsedTimeThread(Context context, TimeCallback callback) {
        this.context = context;
        this.callback = callback;

        if (this.context != null) {
            Intent intent = new Intent(this.context, AlarmRecever.class);
            alarmIntent = PendingIntent.getBroadcast(this.context, 0, intent, 0);
            alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
        }

        lastValue = FileManager.getInstance(this.context).getFile(FileUtils.getStartTimePath(this.context));

        alarmSet = false;
    }

    @Override
    public void run() {
        // Thread.sleep clears the interrupt flag when it throws, so the catch sets the flag again;
        // without that the loop condition would never see the interrupt.
        while (!isInterrupted()) {
            try {
                if (lastValue.isEmpty()) {
                    lastValue = "-";
                }
                String currenttime = DateUtils.getCurrentDateTime();

                if (lastValue.equals("-") || currenttime == null) {
                    if (callback != null) {
                        callback.onTimeChanged("-");
                    }
                } else {
                    String passedTime =
                            DateUtils.getTimeGapText(context, lastValue, currenttime);
                    if (passedTime != null) {
                        if (callback != null) {
                            callback.onTimeChanged(passedTime);
                        }
                    } else {
                        if (callback != null) {
                            callback.onTimeChanged("-");
                        }
                    }
                }
                // alarmSet is only ever false in this class, so the alarm is rescheduled on every
                // pass, each time one second ahead.
                if (alarmSet == false) {
                    setAlarmTimer();
                }
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e("ElapsedTime", e.toString());
                // Restore interrupted state...
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Needs the intent, context and alarm manager, and otherwise does nothing. It schedules an
     * alarm clock at now plus one second, using the same PendingIntent as both the show intent and
     * the operation.
     */
    public void setAlarmTimer() {
        Log.e("ElapsedTime", "setAlarmTimer()");
        if (alarmIntent == null) {
            return;
        }
        if (context == null) {
            return;
        }

        if (alarmManager == null) {
            return;
        }

        try {
            Calendar currentTime = Calendar.getInstance();
            currentTime.setTimeInMillis(System.currentTimeMillis());
            currentTime.add(Calendar.SECOND, 1);

            AlarmManager.AlarmClockInfo alarmClockInfo =
                    new AlarmManager.AlarmClockInfo(currentTime.getTimeInMillis(), alarmIntent);
            alarmManager.setAlarmClock(alarmClockInfo, alarmIntent);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}

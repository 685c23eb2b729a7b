/*
 * When a broadcast arrives, checks whether BluetoothLeService is among the running services and,
 * if it is not, launches IntroActivity as a new task. onReceive stores the delivered context in
 * the context field first, because isServiceRunning reads that field. If isServiceRunning were
 * called before any onReceive, the context lookup would throw, the exception would be caught, and
 * the service would be reported as not running.
 */
package com.zenrenor.mpatchandroidapp.main;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.storage.file.Logger;

import com.zenrenor.mpatchandroidapp.intro.IntroActivity;
import com.zenrenor.mpatchandroidapp.spatchhost.BluetoothLeService;

import java.util.List;

/**
 * 백그라운드 서비스 죽는 문제 해결 ( Alarm Retry Service )
 *
 **/
public class AlarmRecever extends BroadcastReceiver {
    public static final String TAG = AlarmRecever.class.getSimpleName();

    public Context context = null;


    /**
     * Compares each running service's class name with BluetoothLeService's fully qualified name,
     * and Integer.MAX_VALUE lifts the cap on the list size. A null manager or any exception leaves
     * the result false, so a failed check counts as not running.
     */
    public boolean isServiceRunning() {
        ActivityManager manager;
        boolean hasService = false;

        try {
            manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            if (manager != null) {
                List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

                for (ActivityManager.RunningServiceInfo service : services) {
                    if (BluetoothLeService.class.getName().equals(service.service.getClassName())) {
                        hasService = true;
                        break;
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (hasService)
            Log.e(TAG, "is running service true");
        else
            Log.e(TAG, "is running service false => restart service()");

        return hasService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.error(TAG, "AlarmRecever onReveice()");

        this.context = context;

        if (!isServiceRunning()) {
            Logger.debug(TAG, "restart intro activity");

            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context,
            // which is not an activity.
            Intent mIntent = new Intent(context, IntroActivity.class);
            mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntent.setAction(Intent.ACTION_MAIN);

            context.startActivity(mIntent);
        }
    }
}

/*
 * On a broadcast, reopens the app's entry screen when BluetoothLeService is not found among the
 * running services, using the same check-then-launch path as AlarmRecever. onReceive must store
 * the delivered context before isServiceRunning runs, because the scan reads that field. Unlike
 * AlarmRecever, this version catches any runtime exception thrown by the launch, prints it and
 * drops it, so the receiver returns normally.
 */
package com.zenrenor.mpatchandroidapp.main.broadcast;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.storage.file.Logger;

import com.zenrenor.mpatchandroidapp.intro.IntroActivity;
import com.zenrenor.mpatchandroidapp.spatchhost.BluetoothLeService;

import java.util.List;

public class RebootReceiver extends BroadcastReceiver {

    public static final String TAG = RebootReceiver.class.getSimpleName();

    public Context context = null;


    /**
     * Matches running services by fully qualified class name. The result stays false when the
     * manager is null or the lookup throws, so a failure leads to a launch attempt.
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
            try {
                // The launcher category and main action make this intent match a home-screen start
                // of IntroActivity.
                Intent mIntent = new Intent(context, IntroActivity.class);
                mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.setAction(Intent.ACTION_MAIN);

                context.startActivity(mIntent);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}

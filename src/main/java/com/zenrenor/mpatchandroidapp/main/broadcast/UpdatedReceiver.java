/*
 * Reacts only when the app's own package has been replaced. It logs the new versionName, then
 * hands the same context and intent to a fresh AlarmRecever, so the service check and any
 * IntroActivity launch run right after an update. Other actions are ignored.
 */
package com.zenrenor.mpatchandroidapp.main.broadcast;

import com.zenrenor.mpatchandroidapp.main.AlarmRecever;


import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.storage.file.Logger;

public class UpdatedReceiver extends BroadcastReceiver {

    // Tag
    public static final String TAG = UpdatedReceiver.class.getSimpleName();

    // Receiver Handle
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.error(TAG, "UpdatedReceiver.onReceive");

        final String action = intent.getAction();
        if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {

            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String appVersion = pInfo.versionName;

                Logger.error(TAG, "[Package replaced] version : " + appVersion);

                // This call sits inside the try, so a missing package record skips the restart
                // check entirely.
                new AlarmRecever().onReceive(context, intent);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}

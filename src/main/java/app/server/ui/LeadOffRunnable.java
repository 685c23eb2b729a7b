/*
 * Applies a lead status report from a patch: a status of 0 means lead off and any other value
 * means lead on. It sets leadOn and patchManager.busy, refreshes the ECG page status, sends a
 * localized status string to the IPC listener and logs the flag. On lead off it logs the last
 * frame index with the query range, replaces any earlier lead-off notification, shows a type 2
 * alarm dialog unless one is showing, and arms leadOffTimeout for 60 s. On lead on it undoes each
 * of these steps. The dialog, notification helper and handler are shared with the connection and
 * frame runnables.
 */
package app.server.ui;

import android.os.Handler;

import app.storage.file.Logger;
import app.activity.IpcListenerManager;
import app.ble.patch.PatchDevice;
import app.diary.symptom.EcgMainFragment;
import c.f.b.query.builder.RecordQueryBuilder;

import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.main.MainActivity;

// be carefully to modify this class with its outer class
public class LeadOffRunnable implements Runnable {

    public final int status;
    public final PatchDevice device;
    public final MainActivity.PatchStateListener owner;

    public LeadOffRunnable(MainActivity.PatchStateListener parent, PatchDevice device, int status) {
        this.owner = parent;
        this.device = device;
        this.status = status;
    }

    public void run() {
        // Negative values also count as lead on; only 0 is lead off.
        boolean isLeadOn = this.status != 0;
        this.owner.activity.leadOn = isLeadOn;

        if (owner.activity.patchManager != null) {
            // Busy mirrors the lead state, so the manager is busy exactly while leads are on.
            owner.activity.patchManager.busy = owner.activity.leadOn;
        }

        // This local string hides the status field. It is the localized text sent over IPC, not
        // the raw number.
        String status = owner.activity.getResources().getString(isLeadOn ? R.string.ecg_main_normally : R.string.ecg_main_lead_off);
        if(owner.activity.viewPagerAdapter != null) {
            Logger.error("ViewPagerAdapter", "setStatusChange");
            EcgMainFragment f = owner.activity.viewPagerAdapter.ecgPage;
            if(f != null)
                f.updateStatus();
        }

        if (IpcListenerManager.instance != null) {
            IpcListenerManager.instance.notifyLeadUpdated(status);
        }

        MainActivity activity = owner.activity;

        activity.addLog("ERROR", 2, RecordQueryBuilder.buildQueryForFlag(isLeadOn));
        // leadOn was set from isLeadOn above, so this takes the lead-off branch whenever status
        // was 0.
        if(!activity.leadOn) {
            activity.addLog("DEBUG", 3, RecordQueryBuilder.buildQueryForRange(String.valueOf(activity.lastFrameIndex), activity.queryStart, activity.queryEnd));
            // The previous lead-off notification is cancelled before a new one is shown, so at
            // most one is visible. The new id replaces the old one.
            if (activity.leadOffNotificationId > 0 && activity.notificationHelper != null && activity.notificationHelper.notificationManager != null)
                activity.notificationHelper.notificationManager.cancel(activity.leadOffNotificationId);
            activity.leadOffNotificationId = activity.showAlarmNotification("mobiCARE", "" + this.device.getDeviceId() + " is lead off.");

            if(activity.alarmDialog != null) {
                // A dialog that is already showing, for example a disconnect alarm, is left as it
                // is. Unlike the disconnect path, its type is not changed.
                if (!activity.alarmDialog.isShowing()) {
                    activity.showAlarmDialog(2);
                }
            }else {
                activity.showAlarmDialog(2);
            }

            if (activity.leadOffHandler == null) {
                activity.leadOffHandler = new Handler();
            }

            if(activity.leadOffHandler != null) {
                // The lead-off timeout fires after 60 s unless lead-on removes it first; a repeated
                // lead-off report rearms the one timeout.
                activity.leadOffHandler.removeCallbacks(activity.leadOffTimeout);
                activity.leadOffHandler.postDelayed(activity.leadOffTimeout, 60000L);
            }
        } else {
            if (activity.leadOffHandler != null) {
                activity.leadOffHandler.removeCallbacks(activity.leadOffTimeout);
            }

            int id = activity.leadOffNotificationId;
            // Resetting the id to 0 marks that no lead-off notification is outstanding, so a later
            // lead-on does not cancel it again.
            if (id > 0) {
                if (activity.notificationHelper != null && activity.notificationHelper.notificationManager != null) {
                    activity.notificationHelper.notificationManager.cancel(id);
                }
                activity.leadOffNotificationId = 0;
            }

            if (activity.alarmDialog != null && activity.alarmDialog.isShowing()) {
                activity.alarmDialog.cancel();
            }
        }
    }
}

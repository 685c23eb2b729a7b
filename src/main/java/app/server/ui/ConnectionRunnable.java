/*
 * Applies a BLE connection change for one patch device to the main activity. It copies the flag
 * into activity.connected and patchManager.ready and updates the connection display. On disconnect
 * it shows a notification and keeps its id, shows or retargets the alarm dialog as type 1, and
 * posts disconnectTimeout for 60 s. On connect it removes that pending timeout, cancels the stored
 * notification, closes the dialog and clears disconnectAlarmed. Both paths then add a log entry.
 * The alarm dialog, notification helper and handlers are shared with the lead-off and frame
 * runnables.
 */
package app.server.ui;

import android.os.Handler;

import app.storage.file.Logger;
import app.activity.EcgRecorder;
import app.ble.patch.PatchDevice;
import app.util.DateUtils;
import c.f.b.query.builder.RecordQueryBuilder;

import com.zenrenor.mpatchandroidapp.main.MainActivity;

// be carefully to modify this class with its outer class
public class ConnectionRunnable implements Runnable {

    public final MainActivity.PatchStateListener owner;
    public final PatchDevice device;
    public final boolean connected;

    public ConnectionRunnable(MainActivity.PatchStateListener parent, PatchDevice device, boolean flag) {
        this.owner = parent;
        this.device = device;
        this.connected = flag;
    }

    public void run() {
        Logger.debug(MainActivity.TAG, "BLE[" + this.device.getDeviceId() + "]: " + this.connected);
        this.owner.activity.connected = this.connected;
        if (this.owner.activity.patchManager != null) {
            this.owner.activity.patchManager.ready = this.connected;
        }

        this.owner.activity.updateConnectionState(this.connected);
        if (!this.connected) {
            MainActivity activity = this.owner.activity;
            // Marks the device disconnected before the patch manager drops its data listener.
            activity.onDeviceDisconnected();

            if (this.owner.activity.patchManager != null)
                this.owner.activity.patchManager.removeDataListener(this.device);

            // The connect branch later cancels this stored id. A value above 0 means a disconnect
            // notification is outstanding.
            this.owner.activity.disconnectNotificationId = this.owner.activity.showAlarmNotification("mobiCARE", "" + this.device.getDeviceId() + " is disconnected");
            if (this.owner.activity.alarmDialog != null) {
                // If a dialog is already showing, for example a lead-off alarm, it is reused and
                // set to type 1 instead of opening a second one. Its time is the next sample time
                // of the last packet, or the current time when no packet has arrived.
                if (!owner.activity.alarmDialog.isShowing()) {
                    owner.activity.showAlarmDialog(1);
                } else {
                    String alarmTime;
                    if (this.owner.activity.lastPacket != null) {
                        alarmTime = DateUtils.formatDateTime(((EcgRecorder) owner.activity.lastPacket).nextSampleTime);
                    } else {
                        alarmTime = DateUtils.getCurrentDateTime();
                    }
                    owner.activity.alarmDialog.alarmTime = alarmTime;
                    owner.activity.alarmDialog.alarmType = 1;
                    owner.activity.alarmDialog.updateAlarmMessage();
                }
            } else {
                owner.activity.showAlarmDialog(1);
            }

            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one.
            if (this.owner.activity.disconnectHandler == null) {
                this.owner.activity.disconnectHandler = new Handler();
            }

            if (this.owner.activity.disconnectHandler != null) {
                // Nothing removes an earlier posting first, so two disconnects within 60 s leave
                // two pending runs of disconnectTimeout.
                this.owner.activity.disconnectHandler.postDelayed(this.owner.activity.disconnectTimeout, 60000L);
            }
        } else {
            if (this.owner.activity.disconnectHandler != null) {
                this.owner.activity.disconnectHandler.removeCallbacks(this.owner.activity.disconnectTimeout);
            }

            MainActivity activity = this.owner.activity;
            int id = activity.disconnectNotificationId;
            // An id of 0 means no notification is outstanding. Resetting it to 0 keeps a later
            // connect from cancelling again.
            if (id > 0) {
                if (activity.notificationHelper != null && activity.notificationHelper.notificationManager != null) {
                    activity.notificationHelper.notificationManager.cancel(id);
                }
                this.owner.activity.disconnectNotificationId = 0;
            }

            if (this.owner.activity.alarmDialog != null && this.owner.activity.alarmDialog.isShowing()) {
                this.owner.activity.alarmDialog.cancel();
            }

            this.owner.activity.disconnectAlarmed = false;
        }

        // The log entry is tagged DEBUG with level 1, and its query text is built from the
        // connection flag.
        this.owner.activity.addLog("DEBUG", 1, RecordQueryBuilder.buildQueryForToggle(this.connected));
    }
}

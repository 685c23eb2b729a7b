/*
 * Applies one battery reading from a patch to the main activity: it refreshes the battery display,
 * sends the level as text to the IPC listener manager when one exists, and may raise a low-battery
 * notification. The owning PatchStateListener keeps lastBatteryLevel and lastAlarmTime between
 * runs. Each new instance reads and updates those fields, so the threshold and throttle logic
 * depends on earlier runs. The notifier is created on the activity the first time it is needed and
 * reused after that.
 */
package app.server.ui;

import app.activity.IpcListenerManager;
import app.notify.NotificationHelper;
import app.ble.patch.PatchDevice;

import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.main.MainActivity;

// be carefully to modify this class with its outer class
public class BatteryRunnable implements Runnable {

    /**
     * The level as a percentage; the low-battery text appends "%" to it.
     */
    public final int batteryLevel;
    public final PatchDevice device;
    public final MainActivity.PatchStateListener owner;

    public BatteryRunnable(MainActivity.PatchStateListener parent, int ratio, PatchDevice device) {
        this.owner = parent;
        this.batteryLevel = ratio;
        this.device = device;
    }

    public void run() {
        MainActivity.updateBatteryLevel(this.owner.activity, this.batteryLevel);
        try {
            if (IpcListenerManager.instance != null) {
                IpcListenerManager.instance.notifyBatteryRatioUpdated(String.valueOf(this.batteryLevel));
            }
        } catch(NumberFormatException e) {
        }

        // Alert handling runs only when no level has been stored yet (0), when the level is 0 or
        // 1, or when it fell below the stored level. Example: stored 40, new 40 is skipped and new
        // 35 runs and stores 35. The stored level changes only inside this branch, so a rise is
        // not recorded: stored 20, new 80 is skipped, and a later 30 is also skipped.
        if (this.owner.lastBatteryLevel == 0 ||
                (this.batteryLevel <= 1 || this.batteryLevel < this.owner.lastBatteryLevel))
        {
            this.owner.lastBatteryLevel = this.batteryLevel;
            if (this.owner.activity.batteryNotifier == null) {
                this.owner.activity.batteryNotifier = new NotificationHelper(this.owner.activity.context, MainActivity.class);
                this.owner.activity.batteryNotifier.iconResId = R.mipmap.cardio_192;
            }

            // Below 10 the notification uses the battery-change title text. From 10 to 24 it shows
            // the low-battery text with the percentage. At 25 or above no notification is shown.
            if (this.batteryLevel < 10) {
                long now = System.currentTimeMillis();
                // Throttle: a notification is shown only if none was shown before (0) or more than
                // 10000 ms ago. Both bands share lastAlarmTime, so a reading 8 s after any alarm
                // shows nothing.
                if (this.owner.lastAlarmTime == 0 || (now - this.owner.lastAlarmTime) > 10000) {
                    this.owner.activity.batteryNotifier.showNotification("mobiCARE_Event",
                            "mobiCARE: " + this.device.getDeviceId(),
                            this.owner.activity.getResources().getString(R.string.battery_change_title),
                            false, false);
                    this.owner.lastAlarmTime = now;
                }
            } else if (this.batteryLevel < 25) {
                long now = System.currentTimeMillis();
                if (this.owner.lastAlarmTime == 0 || (now - this.owner.lastAlarmTime) > 10000) {
                    this.owner.activity.batteryNotifier.showNotification("mobiCARE_Event",
                            "mobiCARE: " + this.device.getDeviceId(),
                            this.owner.activity.getResources().getString(R.string.battery_is_low) +
                                    this.batteryLevel + "%",
                            false, false);
                    this.owner.lastAlarmTime = now;
                }
            }
        }
    }
}

package app.bluetooth;

import android.view.View;

import app.storage.file.Logger;

import com.zenrenor.mpatchandroidapp.scan.PatchStatusCheck;

/**
 * Represents the work to do at receipt of a battery-level notice. Derived from Runnable
 * and intended for posting to a ui-thread handler. Sets battery-view images and text labels
 * on the target scan-view.
  */
public class BatteryUpdateRunnable implements Runnable {
    /**
     * Constructs the runnable for updating the general battery-status view of the given helper
     * with a particular battery-level.
     *
     * @param parent the helper whose scan-view displays the battery-status results.
     * @param batteryReading the communicated battery reading.
     */
    public BatteryUpdateRunnable(PatchStatusCheck.ViewUpdateHelper parent, int batteryReading) {
        this.holder = parent;
        this.level = batteryReading;
    }

    public final PatchStatusCheck.ViewUpdateHelper holder;
    public final int level;

    @Override
    public void run() {
        // The level is shown as given, with no range check, so a value above 100 prints as is.
        Logger.error("PatchStatusCheck", "Battery EVENT[" + String.valueOf(level) + "]");
        if (null != holder.outer.batteryCheckIcon)
            holder.outer.batteryCheckIcon.setVisibility(View.GONE);
        if (null != holder.outer.batteryCompletedLayout)
            holder.outer.batteryCompletedLayout.setVisibility(View.VISIBLE);
        if (null != holder.outer.batteryValueText) {
            holder.outer.batteryValueText.setText(String.valueOf(level) + "%" );
        }
        // ready to go
        holder.outer.batteryReady = true;
        // determine whether to enable start-button (& set background color accordingly)
        PatchStatusCheck.enableStartIfReady(holder.outer);
    }
}

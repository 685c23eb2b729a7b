package app.bluetooth;

import android.view.View;

import c.f.b.query.builder.RecordQueryBuilder;

import com.zenrenor.mpatchandroidapp.scan.PatchStatusCheck;

/**
 * Represents the work to do on receipt of a connection-state status notice. Derived from Runnable
 * and intended for posting to a ui-thread handler. Sets device icon image views
 * on the target scan-view and updates the start button state once connected.
 */
public class ConnectionStateRunnable implements Runnable {
    /**
     * Constructs the runnable for updating the connect-view of the parent helper
     * with the particular connection state.
     *
     * @param parent    the helper whose status-view displays the connection status.
     * @param connected whether the device is connected.
     */
    public ConnectionStateRunnable(PatchStatusCheck.ViewUpdateHelper parent, boolean connected) {
        this.holder = parent;
        this.connected = connected;
    }

    public final PatchStatusCheck.ViewUpdateHelper holder;
    public final boolean connected;

    @Override
    public void run() {
        // update the device manager's busy flag
        if (null != holder.outer.deviceManager)
            holder.outer.deviceManager.busy = connected;

        holder.outer.logWithCategory("DEBUG", 2, RecordQueryBuilder.buildQueryForToggle(connected));

        // A disconnect only clears busy. Ready flags already set stay set.
        if (connected) {
            if (null != holder.outer.deviceConnectingIcon)
                holder.outer.deviceConnectingIcon.setVisibility(View.GONE);
            if (null != holder.outer.deviceCompletedLayout)
                holder.outer.deviceCompletedLayout.setVisibility(View.VISIBLE);
            // register connect state with the scan-test-view
            holder.outer.connectionReady = true;

            // Lead-on marks the ECG check done only once an ECG packet has arrived, so start is
            // never enabled without ECG data.
            if (!holder.outer.ecgReady && holder.outer.lastPacket != null) {
                if (null != holder.outer.ecgCheckIcon)
                    holder.outer.ecgCheckIcon.setVisibility(View.GONE);
                if (null != holder.outer.ecgCompletedLayout)
                    holder.outer.ecgCompletedLayout.setVisibility(View.VISIBLE);
                holder.outer.ecgReady = true;
            }

            // set start-button state based on connected ECG device status
            PatchStatusCheck.enableStartIfReady(holder.outer);
        }
    }
}

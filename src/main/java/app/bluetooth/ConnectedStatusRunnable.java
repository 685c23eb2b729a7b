package app.bluetooth;

import android.view.View;

import app.activity.EcgPacket;
import app.activity.EcgRecorder;
import app.file.FileManager;
import app.storage.file.FileUtils;
import app.util.DateUtils;

import com.zenrenor.mpatchandroidapp.scan.PatchStatusCheck;

/**
 * Represents the work to do when ECG data of the connected device is received.
 * Derived from Runnable and intended for posting to a ui-thread handler.
 * Shows the ECG check as completed, stores the recording start time taken from
 * the received data and updates the start button state.
 */
public class ConnectedStatusRunnable implements Runnable {
    /**
     * Constructs the runnable for updating the status view of the given helper with
     * the received ECG data.
     *
     * @param holder the helper whose status view is updated.
     * @param packet the received ECG data.
     */
    public ConnectedStatusRunnable(PatchStatusCheck.EcgUpdateHelper holder, EcgPacket packet) {
        this.holder = holder;
        this.packet = packet;
    }

    public final PatchStatusCheck.EcgUpdateHelper holder;
    public final EcgPacket packet;

    @Override
    public void run() {
        // handle view updates to indicate the result of the ecg test of the connected device
        if (null != holder.outer.ecgCheckIcon)
            holder.outer.ecgCheckIcon.setVisibility(View.GONE);
        if (null != holder.outer.ecgCompletedLayout)
            holder.outer.ecgCompletedLayout.setVisibility(View.VISIBLE);
        // ready to go
        holder.outer.lastPacket = packet;
        holder.outer.ecgReady = true;

        // ecg start time
        if (holder.outer.lastPacket != null) {
            // Assumes every EcgPacket delivered here is an EcgRecorder. Any other subtype throws
            // ClassCastException.
            EcgRecorder ecgRecord = (EcgRecorder)holder.outer.lastPacket;

            // The stored start is one minute after the first sample time.
            String oneMinuteLaterString = DateUtils.getOneMinuteLaterString(ecgRecord.firstTime);
            FileManager.getInstance(holder.outer.appContext).setFile(FileUtils.getStartTimePath(holder.outer.appContext), oneMinuteLaterString);

            // The same one-minute-later value is also stored as epoch milliseconds. It is parsed
            // back from the string so that both files agree.
            long startTimeInMillis = DateUtils.getDateInMillis(oneMinuteLaterString);
            FileManager.getInstance(holder.outer.appContext).setFile(FileUtils.getStartTimeMsPath(holder.outer.appContext), String.valueOf(startTimeInMillis));
        }

        // determine whether to enable start-button (& set background color accordingly)
        PatchStatusCheck.enableStartIfReady(holder.outer);
    }
}

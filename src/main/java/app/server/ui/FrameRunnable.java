/*
 * Applies one received ECG frame to the main activity. It detects gaps in the frame index to mark
 * a time gap on the ECG paper view, and stores the frame index and packet timing. It then calls
 * onFrameReceived and rearms a 3 s message 2 watchdog. If the patch manager is not ready, it marks
 * it ready, and when an alarm dialog is showing, it closes the dialog and restores the connected
 * state. It shares lastFrameIndex, the alarm dialog and the notification state with the connection
 * and lead-off runnables.
 */
package app.server.ui;

import app.activity.EcgPacket;
import app.activity.EcgRecorder;
import app.ble.patch.PatchDevice;
import app.diary.symptom.ECGMainTransitionFragment;
import app.diary.symptom.EcgMainFragment;

import com.zenrenor.mpatchandroidapp.main.MainActivity;

// be carefully to modify this class with its outer class
public class FrameRunnable implements Runnable {

    public final int index;
    public final EcgPacket packet;
    public final PatchDevice device;
    public final MainActivity.EcgDataListener owner;

    public FrameRunnable(MainActivity.EcgDataListener parent, int index, EcgPacket packet, PatchDevice device) {
        this.owner = parent;
        this.index = index;
        this.packet = packet;
        this.device = device;
    }

    public void run() {
        // A gap exists when an earlier frame was recorded (index above 0) and the index jumped by
        // more than one. Example: last 41 and new 43 is a gap; new 42 is not; a smaller new index
        // gives a negative difference and no gap.
        if (this.owner.activity.lastFrameIndex > 0 &&
                (this.index - this.owner.activity.lastFrameIndex) > 1) {

            if(this.owner.activity.viewPagerAdapter != null) {
                EcgMainFragment f = this.owner.activity.viewPagerAdapter.ecgPage;
                if(f != null) {
                    ECGMainTransitionFragment cf = f.contentFragment;
                    if(cf != null && cf.ecgPaperView != null) {
                        cf.ecgPaperView.updateTimeGap();
                    }
                }
            }
        }
        // Stored only after the gap check, so the check compares against the previous frame.
        this.owner.activity.lastFrameIndex = this.index;

        if (this.packet != null) {
            this.owner.activity.lastPacket = this.packet;
            // Assumes every packet delivered here is an EcgRecorder.
            EcgRecorder recorder = (EcgRecorder) this.packet;
            this.owner.activity.firstSampleTime = recorder.firstTime;
            this.owner.activity.nextSampleTime = recorder.nextSampleTime;
        }

        this.owner.activity.onFrameReceived();

        if (!this.owner.activity.connectionCheckDisabled) {
            if (this.owner.activity.messageHandler != null) {
                // Removing before sending keeps only one message 2 pending. Frames arriving less
                // than 3 s apart keep pushing it back, so it is handled only after 3 s without a
                // frame.
                this.owner.activity.messageHandler.removeMessages(2);
                this.owner.activity.sendDelayedMessage(2,
                        null, 3000L);
            }
        }

        // The first frame after ready was cleared, for example by a disconnect, sets it true
        // again. The connected state is restored only if an alarm dialog is still showing.
        if (this.owner.activity.patchManager != null && !this.owner.activity.patchManager.ready) {
            this.owner.activity.patchManager.ready = true;
            if (this.owner.activity.alarmDialog != null && this.owner.activity.alarmDialog.isShowing()) {
                this.owner.activity.alarmDialog.cancel();
                this.owner.activity.currentDevice = this.device;
                if (this.owner.activity.currentDevice != null) {
                    this.owner.activity.leadOn = true;
                    this.owner.activity.connected = true;
                    this.owner.activity.updateConnectionState(true);
                    MainActivity activity = this.owner.activity;
                    int id = activity.disconnectNotificationId;

                    if (activity.notificationHelper != null && activity.notificationHelper.notificationManager != null) {
                        activity.notificationHelper.notificationManager.cancel(id);
                    }
                }
            }
        }
    }
}

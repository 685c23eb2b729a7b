package app.bluetooth;

import app.activity.BeatProcessor;
import app.activity.BeatSettings;
import app.activity.Loggable;
import app.activity.SensorValue;
import app.activity.Traceable;
import app.activity.TrackMap;
import app.file.FileManager;
import app.storage.file.FileUtils;
import app.storage.file.Logger;

import com.zenrenor.mpatchandroidapp.scan.PatchStatusCheck;

/**
 * PatchStatusListener is a BeatProcessor that receives data collected on the
 * target ECG device of the status check and stores the reported firmware versions.
 */
public class PatchStatusListener implements BeatProcessor {
   /**
    * Constructs the listener with a reference to the status check view.
    * @param view the view whose target device is handled.
    */
    public PatchStatusListener(PatchStatusCheck view) { statusCheck = view; }
    public final PatchStatusCheck statusCheck;

    @Override
    public void process(BeatSettings settings, int update, Traceable via) {
        // check if the device matches the target-of-record so processing can proceed as necessary.
        if (settings != statusCheck.targetDevice)
            return;
        // Updates 1 and 2 carry nothing this listener stores.
        if (update == 1 || update == 2) {
            // nothing to do for these updates
        }
        else if (update != 3) {
            // For other updates, a log text is built from every track, but it is never logged or
            // stored. Every track is cast to SensorValue, so any other track type throws.
            StringBuilder logMessage = new StringBuilder();
            TrackMap collected = (TrackMap) via;
            String append = logMessage.append(collected.name).append("\n").toString();
            for (int ix = 0; ix < collected.trackCount(); ++ix) {
                Loggable track = collected.getTrack(ix);
                append = append + ((SensorValue)track).name + " : " + ((SensorValue)track).text + "\n";
            }
        }
        else { // on firmware version available
            String fver = "", bver = "";
            // With a null via, both versions stay empty and nothing is written.
            if (via != null) {
                TrackMap track = (TrackMap)via;
                // Both tracks must exist. A missing track makes findTrack's result dereference
                // here.
                fver = ((SensorValue)track.findTrack("Firmware ID")).text;
                bver = ((SensorValue)track.findTrack("BLE FW")).text;
            }
            // The files are written only when both versions are present, so the two version files
            // are updated together.
            if (!fver.isEmpty() && !bver.isEmpty()) {
                    Logger.error("PatchStatusCheck", "FIRMWARE VERSION[" + fver + "]");
                    Logger.error("PatchStatusCheck", "BLE FIRMWARE VERSION[" + bver + "]");

                    FileManager.getInstance(statusCheck.appContext).setFile(FileUtils.getFirmwareVersionPath(statusCheck.appContext), fver);
                    FileManager.getInstance(statusCheck.appContext).setFile(FileUtils.getBleFirmwareVersionPath(statusCheck.appContext), bver);
            }
        }
    }

}

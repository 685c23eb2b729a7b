/*
 * Handles beat-processor reports for the activity's current device and ignores reports from any
 * other sensor. Actors 1 and 2 are ignored. Actor 3 is a firmware report: the "Firmware ID" and
 * "BLE FW" tracks are read from the TrackMap, and when both are present, each is logged and
 * written to its own file through FileManager. Any other actor only builds a text dump of the
 * tracks.
 */
package app.server.ui;

import app.file.FileManager;
import app.storage.file.FileUtils;
import app.storage.file.Logger;
import app.activity.BeatProcessor;
import app.activity.BeatSettings;
import app.activity.Loggable;
import app.activity.SensorValue;
import app.activity.Traceable;
import app.activity.TrackMap;

import com.zenrenor.mpatchandroidapp.main.MainActivity;

public class DeviceLogListener implements BeatProcessor {

    public final MainActivity activity;

    public DeviceLogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void process(BeatSettings sensor,
                        int actor,
                        Traceable subject) {
        // Compares references, so only the exact object held as currentDevice passes.
        if (this.activity.currentDevice == sensor) {
            if ((actor != 1) &&
                (actor != 2)) {
                String firmware = "";
                if (actor != 3) {
                    // Builds a text dump of all tracks; the text is not used further.
                    StringBuilder html = new StringBuilder();
                    TrackMap map = (TrackMap)
                            subject;
                    String text = html.append(map.name).append(
                        "\n").toString();
                    for (int i = 0; i < map.trackCount(); i++) {
                        Loggable l = map.getTrack(i);
                        SensorValue sv = (SensorValue) l;
                        text = text + sv.name + " : " + sv.text + "\n";
                    }
                } else {
                    String blefirmware;
                    // With no subject both versions stay empty, and the check below then saves
                    // nothing.
                    if (subject != null) {
                        TrackMap map = (TrackMap) subject;
                        // Each track is cast to SensorValue, and its text is used as the version
                        // string.
                        SensorValue sv =(SensorValue) map.findTrack("Firmware ID");
                        firmware = sv.text;
                        sv = (SensorValue) map.findTrack("BLE FW");
                        blefirmware = sv.text;
                    } else {
                        blefirmware = "";
                    }

                    // Both versions must be non-empty; if either is missing, neither file is
                    // written.
                    if (!firmware.isEmpty() &&
                        !blefirmware.isEmpty()) {
                        // save firmware id
                        Logger.error(MainActivity.TAG, "FIRMWARE VERSION[" + firmware + "]");
                        Logger.error(MainActivity.TAG, "BLE FIRMWARE VERSION[" + blefirmware + "]");
                        // Each version goes to its own path derived from the context, with the
                        // firmware ID written before the BLE firmware.
                        FileManager.getInstance(this.activity.context)
                                .setFile(
                                        FileUtils.getFirmwareVersionPath(this.activity.context),
                                        firmware);
                        FileManager.getInstance(this.activity.context)
                                .setFile(
                                        FileUtils.getBleFirmwareVersionPath(this.activity.context),
                                        blefirmware);
                    }
                }
            }
        }
    }
}

/*
 * Keeps one patch device connected and recording. setup wires an EcgRecorder and a
 * SignalDispatcher into the device's listener lists, registers the device with the host context
 * and connects. clear undoes that wiring and stops the recorder session's poller, its beat
 * container and the dispatcher thread. On disconnect the controller clears itself and joins the
 * scan. When onDeviceDetected sees the same address again, it stops the scan and repeats setup
 * with the new device object. deviceAddress is what ties a redetected device to this controller.
 */
package app.activity;

import android.content.Context;

import app.ble.patch.PatchDevice;
import app.ble.patch.PatchDeviceManager;
import app.ble.patch.PatchUtils;
import app.heartrate.SignalDispatcher;
import app.storage.StoragePaths;
import app.storage.file.FileUtils;
import app.storage.file.Logger;
import app.storage2.ActivityContext;

import java.io.File;
import java.io.IOException;

public class PatchController implements ConnectionListener, Attachable {

    public PatchManager manager;
    /**
     * Same object as PatchManager.deviceManager, copied at construction. It is null if
     * PatchManager.initialize has not run, and it is cast to PatchDeviceManager for every scan
     * call.
     */
    public ReaderAware connector;
    public PatchDevice device;
    public String deviceAddress;
    public SignalDispatcher dispatcher;
    public Context context;
    public EcgRecorder recorder;
    public ProgressListener patchListener;
    public RecordListener messageListener;

    /**
     * Ends by calling setup, so constructing a controller already connects the device; the
     * exceptions come from setup.
     */
    public PatchController(Context context, PatchDevice device, ProgressListener patchListener, RecordListener messageListener) throws IOException, NamedPart {
        this.manager = PatchManager.getInstance(context);
        this.context = context;
        this.connector = this.manager.deviceManager;
        this.patchListener = patchListener;
        this.messageListener = messageListener;
        setup(device);
    }

    /**
     * Removes this controller and the recorder from every device listener list that setup filled,
     * and disconnects. It then nulls the session's poller and beat container after stopping them,
     * so a second clear skips them.
     */
    public void clear() {
        Logger.debug("SPatchController", "Clear: " + this.device.getDeviceId());
        ((PatchDeviceManager) this.connector).removeScanListener(this);
        this.device.disconnect();
        this.device.connectionListeners.remove(this);
        this.device.dataListeners.remove(this.recorder);
        this.device.updateListeners.remove(this.recorder);
        this.device.measureListeners.remove(this.recorder);
        this.device.progressListeners.remove(this.recorder);
        try {
            RecordSession session = this.recorder.session;
            if (session != null) {
                if (session.poller != null) {
                    session.poller.stop();
                    session.poller = null;
                }
                if (session.beatContainer != null) {
                    session.beatContainer.stop();
                    session.beatContainer = null;
                }
            }
            // running is cleared before join, and join waits on the calling thread until the
            // dispatcher thread ends, so clear blocks until then. An InterruptedException is only
            // printed.
            if (this.dispatcher.thread != null) {
                this.dispatcher.running = false;
                this.dispatcher.thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void onConnected(PatchDevice device) {
        Logger.error("SPatchController", "Connected: " + device.getDeviceId());
    }

    /**
     * Tears down the current wiring, then registers for scan results and starts scanning. The scan
     * ends in onDeviceDetected once a device with deviceAddress appears.
     */
    public void onDisconnected(PatchDevice device) {
        Logger.debug("SPatchController", "Disconnected: " + device.getDeviceId());
        clear();
        try {
            ((PatchDeviceManager) this.connector).addScanListener(this);
            ((PatchDeviceManager) this.connector).startScan();
        } catch (StorageException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from the constructor and again on each redetection, each time with a fresh recorder and
     * dispatcher. device.connect comes last, after every listener is in place.
     */
    public final void setup(PatchDevice device) throws IOException, NamedPart {
        Logger.error("SPatchController", "Setup: " + device.getDeviceId());
        this.device = device;
        this.deviceAddress = device.deviceInfo.address;
        this.recorder = new EcgRecorder(this.manager.host, this.device, this.manager.configPath);
        // The number of entries already in the ECG directory becomes the first save name. For
        // example, three existing files give "3"; the second save name is always "0".
        int fileCount = 0;
        File[] files;
        // makeDirs runs first, so the listing happens only on a directory that exists; a null
        // listing leaves the count at zero.
        if (FileUtils.makeDirs(StoragePaths.ecgDir) && (files = FileUtils.listDirectory(StoragePaths.ecgDir)) != null) {
            fileCount = files.length;
        }
        // The other three directories are created without checking the result.
        FileUtils.makeDirs(StoragePaths.heartRateDir);
        FileUtils.makeDirs(StoragePaths.imuDir);
        FileUtils.makeDirs(StoragePaths.edfDir);
        this.recorder.setFilePaths(StoragePaths.ecgDir, StoragePaths.heartRateDir, StoragePaths.edfDir);
        this.recorder.setSaveNames(String.valueOf(fileCount), String.valueOf(0));
        this.recorder.setDataFileName(this.device.getDeviceId() + ".csv");
        this.recorder.progressSink = this.patchListener;
        this.recorder.addListener(this.messageListener);
        this.recorder.onWarning(this.manager.getSdkPath());
        this.recorder.onMessage(PatchUtils.externalDir + "mobiCARE/config/");
        device.dataListeners.add(this.recorder);
        device.updateListeners.add(this.recorder);
        device.measureListeners.add(this.recorder);
        device.progressListeners.add(this.recorder);
        // Reads recorder.session.beatContainer, so it must follow the recorder setup above.
        this.dispatcher = new SignalDispatcher(this.context, device, this.recorder.session.beatContainer);
        // Recorder and dispatcher point at each other: the recorder sends waveforms to the
        // dispatcher, and the dispatcher lists the recorder as a listener.
        this.recorder.waveformListener = this.dispatcher;
        this.dispatcher.listeners.add(this.recorder);
        device.connectionListeners.add(this);
        ((ActivityContext) device.manager).registerPatchInfo(device.deviceInfo);
        PatchInfo info = device.deviceInfo;
        ActivityContext.ConnectionEntry entry = ((ActivityContext) device.manager).connections.get(info.address);
        if (entry != null) {
            entry.devices.add(device);
        }
        device.connect();
    }

    @Override
    public void onDeviceDetected(PatchDevice device) {
        // Only a device whose address equals the saved one is taken; compareTo returns 0 only for
        // identical strings. The scan is stopped and this listener removed before setup runs.
        if (device != null && device.deviceInfo.address.compareTo(this.deviceAddress) == 0) {
            Logger.error("SPatchController", "Detected: " + device.getDeviceId());
            ((PatchDeviceManager) this.connector).stopService();
            ((PatchDeviceManager) this.connector).removeScanListener(this);
            // Any exception from setup or the notification is printed and swallowed; by then the
            // scan listener has already been removed.
            try {
                setup(device);
                // Other parties hear of the new device object only when the IPC manager already
                // exists.
                if (IpcListenerManager.instance != null) {
                    IpcListenerManager.instance.notifyTargetChange(device, this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

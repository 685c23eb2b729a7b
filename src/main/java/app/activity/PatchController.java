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

/**
 * Binds one patch device to its recorder and signal dispatcher, and rescans for the same address
 * after a disconnect.
 */
public class PatchController implements ConnectionListener, Attachable {

    public PatchManager manager;
    public ReaderAware connector;
    public PatchDevice device;
    public String deviceAddress;
    public SignalDispatcher connection;
    public Context context;
    public EcgRecorder patch;
    public ProgressListener patchListener;
    public RecordListener messageListener;

    /**
     * Runs setup at once, so construction fails with the same exceptions setup throws.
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
     * Detaches every listener that setup added, so a later setup on a new device object does not
     * deliver data twice.
     */
    public void clear() {
        Logger.debug("SPatchController", "Clear: " + this.device.getDeviceId());
        ((PatchDeviceManager) this.connector).removeScanListener(this);
        this.device.disconnect();
        this.device.connectionListeners.remove(this);
        this.device.dataListeners.remove(this.patch);
        this.device.updateListeners.remove(this.patch);
        this.device.measureListeners.remove(this.patch);
        this.device.progressListeners.remove(this.patch);
        try {
            RecordSession session = this.patch.session;
            if (session != null) {
                // Pollers are stopped and nulled so a second clear does not stop them again.
                if (session.poller != null) {
                    session.poller.stop();
                    session.poller = null;
                }
                if (session.beatContainer != null) {
                    session.beatContainer.stop();
                    session.beatContainer = null;
                }
            }
            SignalDispatcher connection = this.connection;
            // The dispatcher thread is told to stop and then joined, so this call blocks until the
            // thread exits.
            if (connection.thread != null) {
                connection.running = false;
                connection.thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void onConnected(PatchDevice device) {
        Logger.error("SPatchController", "Connected: " + device.getDeviceId());
    }

    public void onDisconnected(PatchDevice device) {
        Logger.debug("SPatchController", "Disconnected: " + device.getDeviceId());
        // Tears down first so the scan that follows starts from a clean listener state.
        clear();
        try {
            ((PatchDeviceManager) this.connector).addScanListener(this);
            ((PatchDeviceManager) this.connector).startScan();
        } catch (StorageException e) {
            e.printStackTrace();
        }
    }

    /**
     * Also called again from onDeviceDetected, so every registration here must be undone by clear.
     */
    public final void setup(PatchDevice device) throws IOException, NamedPart {
        Logger.error("SPatchController", "Setup: " + device.getDeviceId());
        this.device = device;
        this.deviceAddress = device.deviceInfo.address;
        PatchManager patchManager = this.manager;
        this.patch = new EcgRecorder(patchManager.host, this.device, patchManager.configPath);
        // The file count in the ECG folder becomes the save name, so each run gets the next
        // number.
        int i = 0;
        File[] files;
        // makeDirs2 runs first, so the listing happens only on a directory that exists; a null
        // listing leaves the count at zero.
        if (FileUtils.makeDirs2(StoragePaths.ecgDir) && (files = FileUtils.listDirectory(StoragePaths.ecgDir)) != null) {
            i = files.length;
        }
        FileUtils.makeDirs2(StoragePaths.heartRateDir);
        FileUtils.makeDirs2(StoragePaths.imuDir);
        FileUtils.makeDirs2(StoragePaths.edfDir);
        this.patch.setFilePaths(StoragePaths.ecgDir, StoragePaths.heartRateDir, StoragePaths.edfDir);
        this.patch.setSaveNames(String.valueOf(i), String.valueOf(0));
        this.patch.setSaveFolder(this.device.getDeviceId() + ".csv");
        EcgRecorder ecgRecorder = this.patch;
        ecgRecorder.progressSink = this.patchListener;
        ecgRecorder.addListener(this.messageListener);
        this.patch.onWarning(this.manager.getSdkPath());
        this.patch.onMessage(PatchUtils.externalDir + "mobiCARE/config/");
        device.dataListeners.add(this.patch);
        device.updateListeners.add(this.patch);
        device.measureListeners.add(this.patch);
        device.progressListeners.add(this.patch);
        // Needs the session's beat container, so the recorder must be built before the dispatcher.
        this.connection = new SignalDispatcher(this.context, device, this.patch.session.beatContainer);
        this.patch.waveformListener = this.connection;
        this.connection.listeners.add(this.patch);
        device.connectionListeners.add(this);
        ((ActivityContext) device.manager).registerPatchInfo(device.deviceInfo);
        PatchInfo info = device.deviceInfo;
        // Only an existing entry for this address gets the device; nothing is created otherwise.
        ActivityContext.ConnectionEntry entry = ((ActivityContext) device.manager).connections.get(info.address);
        if (entry != null) {
            entry.devices.add(device);
        }
        // Connect comes last, so all listeners are in place before any callback.
        device.connect();
    }

    @Override
    public void onDeviceDetected(PatchDevice device) {
        // Only the address this controller was built for triggers setup; scan results for other
        // devices are ignored.
        if (device != null && device.deviceInfo.address.compareTo(this.deviceAddress) == 0) {
            Logger.error("SPatchController", "Detected: " + device.getDeviceId());
            ((PatchDeviceManager) this.connector).stopService();
            ((PatchDeviceManager) this.connector).removeScanListener(this);
            try {
                setup(device);
                if (IpcListenerManager.instance != null) {
                    IpcListenerManager.instance.notifyTargetChange(device, this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

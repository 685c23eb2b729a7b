/*
 * Process-wide hub for the patch app. getInstance hands out one shared instance. initialize builds
 * the host context and the device manager for an activity, and startController creates the
 * PatchController for selectedDevice. Two listeners send data outward: the record listener
 * forwards heart-rate text to the IPC account listeners, and the payload listener turns an IMU
 * packet's low nibble into an activity code for IPC listeners and a broadcast. deInit releases the
 * IPC manager and data cache singletons, shuts down and unbinds the Bluetooth service, clears the
 * controller and drops its references. The static instance survives deInit.
 */
package app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import c.f.b.callbacks.BatteryListener;
import c.f.b.callbacks.ConnectionListener;
import c.f.b.callbacks.DataListener;
import c.f.b.callbacks.EcgListener;
import c.f.b.callbacks.ErrorListener;
import c.f.b.callbacks.EventListener;
import c.f.b.callbacks.MessageListener;
import c.f.b.callbacks.ScanListener;
import c.f.b.callbacks.StateListener;
import c.f.b.callbacks.StatusListener;
import app.ble.patch.PatchDevice;
import app.ble.patch.PatchDeviceManager;
import app.cache.DataCache;
import app.device.payload.Payload;
import device.protocol.Device;
import app.storage.StoragePaths;
import app.storage.file.FileUtils;
import app.storage.file.Logger;
import app.storage2.ActivityContext;
import app.storage2.AppPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrenor.mpatchandroidapp.spatchhost.BluetoothLeService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

public class PatchManager {
    /**
     * deInit never resets this, so getInstance keeps returning the same object afterwards.
     */
    public static PatchManager instance;
    public FirebaseAnalytics analytics;
    /**
     * Keyed by device and read by removeDevice and getControllerFor; startController does not put
     * its controller here.
     */
    public final HashMap<PatchDevice, PatchController> controllers = new HashMap<>();
    /**
     * The single controller made by startController; null before that, after a failed first start,
     * and after deInit.
     */
    public PatchController controller;
    public Context context;
    public ReaderAware deviceManager;
    /**
     * Must be set before startController, which hands it to PatchController. A null device makes
     * setup throw NullPointerException, which the catch in startController does not cover.
     */
    public PatchDevice selectedDevice;
    public ActivityContext host;
    public boolean busy;
    /**
     * Set false in the constructor, where it is also copied into FileLogger.fileLogging.
     */
    public boolean enabled;
    public boolean ready;
    /**
     * Set to StoragePaths.rootDir; it is passed to ActivityContext and to each EcgRecorder.
     */
    public String configPath;

    /**
     * Ignores progress; given to every controller that startController builds.
     */
    public ProgressListener defaultListener = new ProgressListener() {
        @Override
        public void onProgress(int progress) {}
    };
    /**
     * Given to each started controller, which adds it to its recorder.
     */
    public RecordListener heartRateListener = new Callback();

    /**
     * The recorders' record listener: passes each heart rate on to the account listeners.
     */
    public class Callback implements RecordListener {
        public PatchManager getManager() {
            return PatchManager.this;
        }

        @Override
        public void onWrite(StatusAware status, Traceable sample) {
            // The sample must be a TrackMap; any other Traceable type throws ClassCastException
            // here.
            TrackMap map = (TrackMap) sample;
            // Looks up the track named HeartRate; a sample without it is skipped.
            Loggable hr = map.findTrack("HeartRate");
            // getInstance runs first so the instance exists before notifyAccountListeners is
            // called on it.
            if (hr != null && IpcListenerManager.getInstance(PatchManager.this.context) != null) {
                // The track is read as a SensorValue, and its text is what account listeners
                // receive.
                IpcListenerManager.instance.notifyAccountListeners(((SensorValue) hr).text);
            }
        }
    }
    public PayloadListener dataListener = new PayloadListener() {
        @Override
        public void onData(Payload payload) {
            // The low four bits of the third byte give the packet type. For example, byte 0x23
            // gives 3, which becomes action "4". A payload shorter than three bytes throws
            // ArrayIndexOutOfBoundsException.
            int packetType = payload.data[2] & 0x0F;
            String action = "";

            // Each case yields the type plus one as a string, so 0 to 9 become "1" to "10". Types
            // 10 to 15 match no case and leave action empty, and that empty value is still logged
            // and sent on.
            switch(packetType) {
                case 0:
                    action = "1";
                    break;
                case 1:
                    action = "2";
                    break;
                case 2:
                    action = "3";
                    break;
                case 3:
                    action = "4";
                    break;
                case 4:
                    action = "5";
                    break;
                case 5:
                    action = "6";
                    break;
                case 6:
                    action = "7";
                    break;
                case 7:
                    action = "8";
                    break;
                case 8:
                    action = "9";
                    break;
                case 9:
                    action = "10";
                    break;
            }

            Logger.error(PatchManager.getTag(), "SET IMU DATA[" + action + "]");

            // IPC listeners get the action string only if the IPC manager already exists. The
            // broadcast after it always goes out and carries the raw type from 0 to 15 instead.
            if (IpcListenerManager.instance != null) {
                IpcListenerManager.instance.notifyImuDataUpdated(action);
            }
            // The ECG detail screen shows the level from this broadcast.
            context.sendBroadcast(new Intent("com_zenrenor_mpatchandroidapp.MC100.ACTION_ACTIVITY_UPDATE").putExtra("Activity", packetType));
        }
    };

    public PatchManager(Context context) {
        this.context = context;
        // Because enabled is false, the assignment below turns file logging off, and the branch
        // also turns off debug mode and console output.
        this.enabled = false;
        // File logging follows the enabled flag; debug and console output are turned off with it
        if (!(FileLogger.fileLogging = this.enabled)) {
            FileLogger.debugMode = false;
            FileLogger.consoleOutput = false;
        }
        this.configPath = StoragePaths.rootDir;
        // Each of the three singletons is built only when absent, so a second PatchManager would
        // reuse them.
        if (IpcListenerManager.instance == null) {
            IpcListenerManager.getInstance(this.context);
        }
        if (AppPreferences.peekInstance() == null) {
            AppPreferences.getInstance(this.context);
        }
        if (DataCache.instance == null) {
            DataCache.instance = new DataCache(this.context);
        }
        // Fetched on every construction; deInit later drops this reference.
        this.analytics = FirebaseAnalytics.getInstance(this.context);
    }

    public static Context getContext(PatchManager ctx) {
        return ctx.context;
    }

    public void deInit() {
        Logger.info("b", "deInit()");
        // Every listener set and lock vector on the IPC manager is emptied and then nulled, and
        // the singleton reference is dropped last. Anyone still holding the old manager finds its
        // collections null afterwards.
        if (IpcListenerManager.instance != null) {
            Logger.debug("SxIPCWrapperListener", "release()");
            IpcListenerManager ipcManager = IpcListenerManager.instance;
            if (ipcManager != null) {
                Vector<Object> ecgDataListenersLock = ipcManager.ecgDataListenersLock;
                if (ecgDataListenersLock != null) {
                    ecgDataListenersLock.clear();
                    ipcManager.ecgDataListenersLock = null;
                }
                Vector<Object> accountListenersLock = ipcManager.accountListenersLock;
                if (accountListenersLock != null) {
                    accountListenersLock.clear();
                    ipcManager.accountListenersLock = null;
                }
                Vector<Object> targetChangeListenersLock = ipcManager.targetChangeListenersLock;
                if (targetChangeListenersLock != null) {
                    targetChangeListenersLock.clear();
                    ipcManager.targetChangeListenersLock = null;
                }
                Vector<Object> ecgMeasurementListenersLock = ipcManager.ecgMeasurementListenersLock;
                if (ecgMeasurementListenersLock != null) {
                    ecgMeasurementListenersLock.clear();
                    ipcManager.ecgMeasurementListenersLock = null;
                }
                Vector<Object> imuDataListenersLock = ipcManager.imuDataListenersLock;
                if (imuDataListenersLock != null) {
                    imuDataListenersLock.clear();
                    ipcManager.imuDataListenersLock = null;
                }
                Vector<Object> leadUpdatedListenersLock = ipcManager.leadUpdatedListenersLock;
                if (leadUpdatedListenersLock != null) {
                    leadUpdatedListenersLock.clear();
                    ipcManager.leadUpdatedListenersLock = null;
                }
                Set<EcgListener> ecgDataListeners = ipcManager.ecgDataListeners;
                if (ecgDataListeners != null) {
                    ecgDataListeners.clear();
                    ipcManager.ecgDataListeners = null;
                }

                Set<MessageListener> accountListeners = ipcManager.accountListeners;
                if (accountListeners != null) {
                    accountListeners.clear();
                    ipcManager.accountListeners = null;
                }

                Set<ErrorListener> targetChangeListeners = ipcManager.targetChangeListeners;
                if (targetChangeListeners != null) {
                    targetChangeListeners.clear();
                    ipcManager.targetChangeListeners = null;
                }

                Set<BatteryListener> ecgMeasurementListeners = ipcManager.ecgMeasurementListeners;
                if (ecgMeasurementListeners != null) {
                    ecgMeasurementListeners.clear();
                    ipcManager.ecgMeasurementListeners = null;
                }

                Set<StatusListener> imuDataListeners = ipcManager.imuDataListeners;
                if (imuDataListeners != null) {
                    imuDataListeners.clear();
                    ipcManager.imuDataListeners = null;
                }

                Set<StateListener> leadUpdatedListeners = ipcManager.leadUpdatedListeners;
                if (leadUpdatedListeners != null) {
                    leadUpdatedListeners.clear();
                    ipcManager.leadUpdatedListeners = null;
                }

                Set<DataListener> elapsedTimeListeners = ipcManager.elapsedTimeListeners;
                if (elapsedTimeListeners != null) {
                    elapsedTimeListeners.clear();
                    ipcManager.elapsedTimeListeners = null;
                }
                Vector<Object> elapsedTimeListenersLock = ipcManager.elapsedTimeListenersLock;
                if (elapsedTimeListenersLock != null) {
                    elapsedTimeListenersLock.clear();
                    ipcManager.elapsedTimeListenersLock = null;
                }
                Vector<Object> batteryRatioListenersLock = ipcManager.batteryRatioListenersLock;
                if (batteryRatioListenersLock != null) {
                    batteryRatioListenersLock.clear();
                    ipcManager.batteryRatioListenersLock = null;
                }

                Set<ConnectionListener> batteryRatioListeners = ipcManager.batteryRatioListeners;
                if (batteryRatioListeners != null) {
                    batteryRatioListeners.clear();
                    ipcManager.batteryRatioListeners = null;
                }

                Set<EventListener> bleStatusListeners = ipcManager.bleStatusListeners;
                if (bleStatusListeners != null) {
                    bleStatusListeners.clear();
                    ipcManager.bleStatusListeners = null;
                }

                Vector<Object> bleStatusListenersLock = ipcManager.bleStatusListenersLock;
                if (bleStatusListenersLock != null) {
                    bleStatusListenersLock.clear();
                    ipcManager.bleStatusListenersLock = null;
                }

                Vector<Object> reservedListenersLock = ipcManager.reservedListenersLock;
                if (reservedListenersLock != null) {
                    reservedListenersLock.clear();
                    ipcManager.reservedListenersLock = null;
                }

                Vector<Object> ecgDetailCloseListenersLock = ipcManager.ecgDetailCloseListenersLock;
                if (ecgDetailCloseListenersLock != null) {
                    ecgDetailCloseListenersLock.clear();
                    ipcManager.ecgDetailCloseListenersLock = null;
                }

                Set<ScanListener> ecgDetailCloseListeners = ipcManager.ecgDetailCloseListeners;
                if (ecgDetailCloseListeners != null) {
                    ecgDetailCloseListeners.clear();
                    ipcManager.ecgDetailCloseListeners = null;
                }

                Set<Object> reservedListeners = ipcManager.reservedListeners;
                if (reservedListeners != null) {
                    reservedListeners.clear();
                    ipcManager.reservedListeners = null;
                }
                IpcListenerManager.instance = null;
            }
        }
        // The cache's two vectors and two sets are emptied and nulled before the singleton is
        // dropped.
        if (DataCache.instance != null) {
            Logger.debug("c.f.a.c.a", "release()");
            DataCache cache = DataCache.instance;
            if (cache != null) {
                Vector<Object> queue = cache.queue;
                if (queue != null) {
                    queue.clear();
                    cache.queue = null;
                }
                Set<Object> seenKeys = cache.seenKeys;
                if (seenKeys != null) {
                    seenKeys.clear();
                    cache.seenKeys = null;
                }
                Vector<Object> backlog = cache.backlog;
                if (backlog != null) {
                    backlog.clear();
                    cache.backlog = null;
                }
                Set<Object> seenIds = cache.seenIds;
                if (seenIds != null) {
                    seenIds.clear();
                    cache.seenIds = null;
                }
                DataCache.instance = null;
            }
        }
        // Shuts down the Bluetooth service and unbinds it only when the host is bound. The
        // receiver is unregistered whenever the host has a context, whatever the bound flag says.
        ActivityContext activityContext = host;
        if (activityContext != null) {
            BluetoothLeService bluetoothLeService = activityContext.bluetoothService;
            if (bluetoothLeService != null) {
                bluetoothLeService.shutdown(true);
            }
            if (activityContext.bound) {
                Context hostContext = activityContext.context;
                if (hostContext != null) {
                    hostContext.unbindService(activityContext.serviceConnection);
                }
            }
            Context hostContext = activityContext.context;
            if (hostContext != null) {
                hostContext.unregisterReceiver(activityContext.receiver);
            }
            if (activityContext.activity != null) {
                activityContext.activity = null;
            }
        }
        this.host = null;
        // Clearing deviceManager does not affect the controller, which keeps its own connector
        // reference for the removeScanListener call inside clear.
        if (this.deviceManager != null) {
            this.deviceManager = null;
        }
        // The controller is cleared after host teardown, so its disconnect and thread join run
        // after the Bluetooth service is shut down.
        PatchController patchController = this.controller;
        if (patchController != null) {
            patchController.clear();
        }
        this.controller = null;
        if (this.analytics != null) {
            this.analytics = null;
        }
    }

    /**
     * Null until startController succeeds, and null again after deInit.
     */
    public PatchController getController() {
        PatchController patchController = this.controller;
        return patchController == null ? null : patchController;
    }

    /**
     * Returns the IMU directory; PatchController.setup passes it to the recorder's onWarning.
     */
    public String getSdkPath() {
        return FileUtils.getImuDir();
    }

    /**
     * A null host makes this do nothing; a StorageException from bind is printed and swallowed.
     */
    public void connectHost() {
        try {
            ActivityContext activityContext = this.host;
            if (activityContext != null) {
                activityContext.bind();
            }
        } catch (StorageException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first caller's context is kept for the life of the instance, and later calls ignore
     * theirs.
     */
    public static PatchManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new PatchManager(ctx);
        }
        return instance;
    }

    /**
     * Removes the data listener from the device.
     */
    public void removeDataListener(PatchDevice device) {
        // A patch that is not a Device is ignored, and so is null, since instanceof is false for
        // null.
        if (device instanceof Device) {
            ((Device) device).removeDataListener(this.dataListener);
        }
    }

    /**
     * The host is built and bound first because the device manager takes it, in two roles. Each
     * step is skipped when its object already exists, so repeated calls do nothing more, and a
     * call after deInit rebuilds both.
     */
    public void initialize(Activity activity) throws Exception {
        if (this.host == null) {
            this.host = new ActivityContext(activity, this.configPath);
            this.host.bind();
            Logger.error("b", "SPatchHostAndroid initialize()");
        }
        if (this.deviceManager == null) {
            this.deviceManager = new PatchDeviceManager(this.context, this.host, this.host);
            Logger.error("b", "SPatchDeviceManager initialize()");
        }
    }

    /**
     * The constructor connects selectedDevice through setup, and the payload listener is added
     * only for a Marker device. If the constructor throws NamedPart or IOException, controller
     * keeps its previous value and no listener is added.
     */
    public void startController() {
        try {
            this.controller = new PatchController(this.context, this.selectedDevice, this.defaultListener, this.heartRateListener);
            PatchDevice device = this.selectedDevice;
            if (device instanceof Marker) {
                ((Device) ((Marker) device)).addDataListener(this.dataListener);
            }
        } catch (NamedPart | IOException ignored) {
        }
    }

    /**
     * Clears and unmaps this device's controller if it has one. The payload listener is removed
     * from any non-null device; a non-null device that is not a Device throws ClassCastException.
     */
    public void removeDevice(PatchDevice iBleDevice) {
        PatchController patchController = this.controllers.get(iBleDevice);
        if (patchController != null) {
            patchController.clear();
            this.controllers.remove(iBleDevice);
        }
        if (iBleDevice != null) {
            ((Device) iBleDevice).removeDataListener(this.dataListener);
        }
    }

    /**
     * Returns null for a null device or for one with no mapped controller.
     */
    public PatchController getControllerFor(PatchDevice iBleDevice) {
        if (iBleDevice == null) {
            return null;
        }
        return this.controllers.get(iBleDevice);
    }

    /**
     * Log tag used by the IMU log line in the payload listener.
     */
    public static String getTag() {
        return "b";
    }

}

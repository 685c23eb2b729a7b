/*
 * Turns BLE scan and connection callbacks into PatchDevice objects and listener notifications. The
 * constructor registers this object with the host, which must be an ActivityContext, as its device
 * callback. onPacketStart creates a device on first sight through findDevice and caches it by
 * address, or refreshes a known one's advertised data, then tells every scan listener. onPacketEnd
 * marks a cached device connected and notifies its listeners, while onPacketUpdate removes it from
 * the cache and reports it disconnected. patchesById and scanListeners are each guarded by
 * synchronizing on themselves, and startScan and stopService drive the host's scanner.
 */
package app.ble.patch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.activity.Attachable;
import app.activity.ConnectionListener;
import app.activity.DataListener;
import app.activity.PatchController;
import app.activity.PatchInfo;
import app.activity.ProgressAware;
import app.activity.ReaderAware;
import app.activity.RenderListener;
import app.activity.StorageException;
import app.activity.PatchHost;
import app.device.polar.PolarH7Device;
import app.device.spatch.SPatchDevice;
import app.storage2.ActivityContext;
import app.storage2.BleScanner;
import device.protocol.Device;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps track of the patch devices found by the BLE scan
 */
public class PatchDeviceManager implements ReaderAware, DataListener {

    /**
     * Handed to every Device that findDevice creates.
     */
    public PatchHost callback;

    /**
     * Core implementation for BLE scan and connect
     */
    public ProgressAware bleHost;

    /**
     * Listeners told about detected devices
     */
    public final ArrayList<ConnectionListener> scanListeners = new ArrayList<>();

    /**
     * Known devices by address
     */
    public final HashMap<String, PatchDevice> patchesById = new HashMap<>();

    public Context context;

    public PatchDeviceManager(Context managedContext, PatchHost delegate, ProgressAware host) {
        this.callback = delegate;
        this.bleHost = host;
        this.context = managedContext;

        ((ActivityContext) host).setDeviceCallback(this);
    }

    @Override
    public void onPacketStart(PatchInfo device) {
        PatchDevice deviceContext;

        // The lock covers only the lookup; device creation below runs outside it.
        synchronized (patchesById) {
            deviceContext = patchesById.get(device.address);
        }

        if (deviceContext == null) {
            deviceContext = findDevice(context, bleHost, callback, device);
            // A null result means no device type matched, so the advertisement is neither cached
            // nor reported and is tried again on the next packet.
            if (deviceContext != null) {

                Log.e("c.f.b.r1.g", "sPatchDevice " + deviceContext.getDeviceId());

                synchronized (patchesById) {
                    patchesById.put(device.address, deviceContext);
                }

                notifyScanListeners(deviceContext);
            }
        } else {

            Log.e("c.f.b.r1.g", "sPatchDevice " + deviceContext.getDeviceId());

            /* Update device info */
            deviceContext.deviceInfo.data = device.data;
            // For a known address only data and type are copied, so the existing object, its
            // listeners and its other fields are kept.
            deviceContext.deviceInfo.type = device.type;

            // Scan listeners hear about every packet, whether the device is new or already known.
            notifyScanListeners(deviceContext);
        }
    }

    @Override
    public void onPacketUpdate(PatchInfo deviceInfo) {
        PatchDevice thisDevice;

        // Get and remove happen under one lock, so the address is gone from the cache before
        // listeners are told, and the next onPacketStart for it builds a new object.
        synchronized (patchesById) {
            thisDevice = patchesById.get(deviceInfo.address);
            if (thisDevice != null) {
                patchesById.remove(deviceInfo.address);
            }
        }

        if (thisDevice != null) {
            /* Mark patch connection as closed */
            thisDevice.connected = false;

            try {

                // Update listeners get onToggle(false) before controllers get onDisconnected.
                thisDevice.notifyConnection(false);

                // A copy is iterated so a controller can unregister during its callback; each
                // entry must be a PatchController.
                for (Attachable controller : new ArrayList<>(thisDevice.connectionListeners)) {
                    ((PatchController) controller).onDisconnected(thisDevice);
                }

            } catch (ConcurrentModificationException ignored) {
                /* Listeners may change while being notified */
            }
        }
    }

    @Override
    public void onPacketEnd(PatchInfo device) {
        PatchDevice thisDevice;

        synchronized (patchesById) {
            thisDevice = patchesById.get(device.address);
        }

        // Addresses not in the cache are ignored.
        if (thisDevice != null) {

            /* Mark patch connection as opened */
            thisDevice.connected = true;

            // Order of notification: controllers get onConnected, then update listeners get
            // onToggle(true), then onStart.
            for (PatchController controller : (ArrayList<PatchController>) (ArrayList) thisDevice.connectionListeners) {
                controller.onConnected(thisDevice);
            }

            thisDevice.notifyConnection(true);

            /* Inform update listeners that the device is connected */
            for (RenderListener updateListener : thisDevice.updateListeners) {
                updateListener.onStart(thisDevice);
            }

        }
    }

    /**
     * When a device is found by scanning
     */
    public final void notifyScanListeners(PatchDevice device) {
        // Any exception from a listener is printed and ends the pass, so listeners after it in the
        // list are not told about this device.
        try {
            // The lock is held during the callbacks, so add and remove calls from other threads
            // wait until the pass ends.
            synchronized (scanListeners) {
                for (ConnectionListener scanListener : scanListeners) {
                    scanListener.onDeviceDetected(device);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addScanListener(ConnectionListener controller) {
        synchronized (scanListeners) {
            scanListeners.add(controller);
        }
    }

    public void removeScanListener(ConnectionListener listener) {
        synchronized (scanListeners) {
            scanListeners.remove(listener);
        }
    }

    /**
     * Stops the BLE scan
     */
    public void stopService() {
        ((ActivityContext) bleHost).stopScan();
    }

    /**
     * Restarts the BLE scan, asking the user to enable Bluetooth if needed
     */
    public void startScan() throws StorageException {

        // A running scan is stopped first so the new one starts with the host's current callbacks.
        if (((ActivityContext) bleHost).scanner.isScanning()) {
            Log.e("c.f.b.r1.g", "ble already start => ble stop for start!");
            ((ActivityContext) bleHost).stopScan();
        }

        ActivityContext host = (ActivityContext) bleHost;
        // The enable request is fired with request code 1; the user's answer arrives later through
        // the activity, so the check that follows sees the state at that moment and throws
        // StorageException if Bluetooth is still off.
        if (!host.isBluetoothEnabled()) {
            if (!host.isBluetoothEnabled()) {
                Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                host.activity.startActivityForResult(intent, 1);
            }
            if (!host.isBluetoothEnabled()) {
                throw new StorageException("BLE is not enabled");
            }
        }

        if (!host.scanner.isScanning()) {
            Log.d("c.f.b.s1.k", "Start BLE Scanning");

            // From API 26 on, the host's ScanCallback is copied onto the scanner and a low-power
            // scan is started with no report delay, filtered to one exact device name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BleScanner scanner = host.scanner;
                ScanCallback scanCallback = scanner.scanCallback = host.scanCallback;
                // With no leScanner nothing starts and the scanning flag keeps its old value.
                if (scanner.leScanner != null) {
                    // Set before startScan because that call returns nothing to report success.
                    scanner.scanning = true;
                    ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).setReportDelay(0L).build();
                    List<ScanFilter> filters = new ArrayList<>();
                    filters.add(new ScanFilter.Builder().setDeviceName("mobiCARE-MC100").build());
                    scanner.leScanner.startScan(filters, settings, scanCallback);
                    System.out.println("startLeScan(TargetApi 21) Result[" + String.valueOf(scanner.scanning) + "]");
                }
            } else {
                BleScanner scanner = host.scanner;
                BluetoothAdapter.LeScanCallback leScanCallback = scanner.leScanCallback = host.leScanCallback;
                // The older adapter scan has no name filter, and its boolean result becomes the
                // scanning flag.
                scanner.scanning = scanner.adapter.startLeScan(leScanCallback);
                System.out.println("startLeScan Result[" + String.valueOf(scanner.scanning) + "]");
            }

        }
    }

    /**
     * Creates the device object matching the advertised device, or null if none matches
     */
    private static PatchDevice findDevice(Context managedContext, ProgressAware patchManager, PatchHost delegate, PatchInfo deviceInfo) {

        // Checks run in order and the first match wins, so SPatch is tried before the generic
        // Device and the Polar H7 type.
        if (SPatchDevice.isSPatch(deviceInfo)) {
            return new SPatchDevice(deviceInfo, patchManager);
        }

        if (Device.isSupported(deviceInfo)) {
            return new Device(managedContext, deviceInfo, patchManager, delegate);
        }

        if (PolarH7Device.isPolarH7(deviceInfo)) {
            return new PolarH7Device(deviceInfo, patchManager);
        }

        /* Fall back on the advertised name and packet id */
        if (deviceInfo.name != null && deviceInfo.name.contains("mobiCARE")) {
            // Data shorter than 27 bytes gives packet id 0, which matches neither value, so the
            // device is ignored.
            int packetType = PatchUtils.parsePacketId(deviceInfo.data);
            if (packetType == 21320 || packetType == 20545) {
                return new Device(managedContext, deviceInfo, patchManager, delegate);
            }
        }

        return null;
    }

}

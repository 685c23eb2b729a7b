/*
 * Links the BLE patches to the device manager. Results from either scan API become PatchInfo
 * objects for the DataListener. GATT ready and disconnect broadcasts from BluetoothLeService
 * become end and update events for registered addresses. Bytes arriving through IpcWrapper's read
 * listener go to each PatchDevice attached to that address. A ConnectionEntry per address ties
 * these together: registerPatchInfo creates it, connect attaches devices, and the ready broadcast
 * fills its write characteristic. bind must run before connecting, because bluetoothService is
 * only set once the service connection reports in; small long values and byte blocks are kept as
 * files under configPath.
 */
package app.storage2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.activity.PatchHost;
import app.activity.DataListener;
import app.activity.PatchInfo;
import app.activity.ProgressAware;
import app.activity.StorageException;
import app.ble.patch.PatchDevice;
import app.storage.file.FileUtils;
import app.storage.file.Logger;

import com.zenrenor.mpatchandroidapp.spatchhost.BluetoothLeService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * BLE host of the patches: scans through its BleScanner, binds BluetoothLeService for the GATT
 * links, hands advertisements and connection changes to the device manager, and received bytes to
 * each connected device. It also keeps the small recorder state files in the config folder.
 */
public class ActivityContext implements PatchHost, ProgressAware {

    /** One GATT link, by device address. */
    public static class ConnectionEntry {
        /**
         * Devices that receive this link's bytes; connect adds each device once, and
         * disconnect(address, device) removes it.
         */
        public final Collection<PatchDevice> devices = new ArrayList<>();
        /**
         * Refreshed from the service's per-address map each time the link reports ready; it is
         * null when the service was not bound at that moment.
         */
        public BluetoothGattCharacteristic writeCharacteristic;
        /**
         * The latest PatchInfo registered for this address, passed to the DataListener on each
         * link change.
         */
        public PatchInfo device;
    }

    /** Read listener of this host on IpcWrapper, which routes received bytes back here. */
    public static class ConnectionListener implements ReadListener {
        public final ActivityContext owner;

        public ConnectionListener(ActivityContext owner) {
            this.owner = owner;
        }
    }

    public Context context;
    public Activity activity;
    public String configPath;
    public BleScanner scanner;
    public ScanCallback scanCallback;
    public BluetoothAdapter.LeScanCallback leScanCallback;
    public BluetoothLeService bluetoothService;
    public boolean bound;
    public ServiceConnection serviceConnection;
    public BroadcastReceiver receiver;
    /**
     * Keyed by device address; an entry exists only after registerPatchInfo, and broadcasts for
     * any other address are ignored.
     */
    public final Map<String, ConnectionEntry> connections = new HashMap<>();
    public DataListener deviceCallback;
    public final ConnectionListener readListener = new ConnectionListener(this);
    public int progress;

    public ActivityContext(Activity activity, String configPath) throws StorageException {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.configPath = configPath;
        this.scanner = new BleScanner(activity);
        // There is one callback for each scan API, and both feed onAdvertisement; a result without
        // a scan record passes null bytes.
        this.scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onAdvertisement(result.getDevice(), result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            }
        };
        this.leScanCallback = (device, rssi, scanRecord) -> onAdvertisement(device, scanRecord);
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Set asynchronously once binding completes, so connect and the ready handler see
                // null until then.
                bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bluetoothService = null;
            }
        };
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Any action other than GATT ready, which with this filter means only the
                // disconnected action, is reported as not ready.
                onConnectionChange(intent.getStringExtra(BluetoothLeService.EXTRA_ADDRESS),
                        BluetoothLeService.ACTION_GATT_READY.equals(intent.getAction()));
            }
        };
    }

    /** Binds BluetoothLeService and starts taking its broadcasts and received bytes. */
    public void bind() throws StorageException {
        // Both actions are needed, because onConnectionChange tells a ready link from a lost one
        // only by the action.
        IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_GATT_READY);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        context.registerReceiver(receiver, filter);
        IpcWrapper.getInstance(context).addReadListener(readListener);
        bound = context.bindService(new Intent(context, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // When bindService returns false, onServiceConnected is never called and bluetoothService
        // would stay null, so the caller gets an exception instead.
        if (!bound) throw new StorageException("Unable to bind BluetoothLeService.");
    }

    public void setDeviceCallback(DataListener callback) {
        this.deviceCallback = callback;
    }

    public final void onAdvertisement(BluetoothDevice device, byte[] scanRecord) {
        // Every advertisement is passed on, repeats included; nothing here filters or
        // de-duplicates them.
        if (deviceCallback != null && device != null) {
            deviceCallback.onPacketStart(new PatchInfo(device.getName(), device.getAddress(), scanRecord, device.getType()));
        }
    }

    public final void onConnectionChange(String address, boolean ready) {
        // A null or unregistered address, or a missing callback, ends here without any event.
        ConnectionEntry entry = address == null ? null : connections.get(address);
        if (entry == null || deviceCallback == null) return;
        if (ready) {
            // The write characteristic is taken fresh on each ready event, so a reconnect replaces
            // the one from the previous link.
            entry.writeCharacteristic = bluetoothService == null ? null : bluetoothService.writeCharacteristics.get(address);
            deviceCallback.onPacketEnd(entry.device);
        } else {
            deviceCallback.onPacketUpdate(entry.device);
        }
    }

    public void stopScan() {
        // Stops whichever scan API is available, preferring the newer scanner; the scanning flag
        // is cleared even when neither exists.
        if (scanner.leScanner != null && scanCallback != null) {
            scanner.leScanner.stopScan(scanCallback);
        } else if (scanner.adapter != null) {
            scanner.adapter.stopLeScan(leScanCallback);
        }
        scanner.scanning = false;
    }

    public boolean isBluetoothEnabled() {
        return scanner.adapter != null && scanner.adapter.isEnabled();
    }

    public void registerPatchInfo(PatchInfo info) {
        ConnectionEntry entry = connections.get(info.address);
        // A repeat registration keeps the existing entry and its attached devices and only
        // replaces the PatchInfo.
        if (entry == null) {
            entry = new ConnectionEntry();
            connections.put(info.address, entry);
        }
        entry.device = info;
    }

    public void connect(String address, PatchDevice device) {
        ConnectionEntry entry = connections.get(address);
        // The device is attached only when the address was registered, but the connect request
        // goes to the service either way.
        if (entry != null && !entry.devices.contains(device)) entry.devices.add(device);
        if (bluetoothService != null) bluetoothService.connect(address);
        else Logger.error("ActivityContext", "connect(), BluetoothLeService is not bound");
    }

    public void disconnect(String address, PatchDevice device) {
        ConnectionEntry entry = connections.get(address);
        // Detaches only this device; the GATT link stays up and is closed only by
        // disconnect(PatchInfo).
        if (entry != null) entry.devices.remove(device);
    }

    public void disconnect(PatchInfo info) {
        if (bluetoothService != null) bluetoothService.disconnect(info.address);
    }

    public static Map<String, ConnectionEntry> getConnectionMap(ActivityContext owner) {
        // Returns the live map, not a copy, so changes made through it affect this host.
        return owner.connections;
    }

    /** Hands bytes received on a link to each device of that link. */
    public static void deliverData(ActivityContext owner, ConnectionEntry entry, byte[] data) {
        // progress counts delivery calls, one per received chunk, whatever the number of attached
        // devices.
        owner.progress++;
        // Iterates over a copy, so devices attached or detached during handleData do not disturb
        // this loop.
        for (PatchDevice device : new ArrayList<>(entry.devices)) {
            device.handleData(data);
        }
    }

    /** Data notifications received so far. */
    public int getProgress() {
        return progress;
    }

    /** Gaps in the IMU data are filled with zero. */
    public double getImuDummyValue() {
        return 0.0;
    }

    /** Before the first full minute after the first connection, ECG is passed on but not saved. */
    public boolean hasEcgData() {
        return FileUtils.fileExists(configPath + "config/firstConnection");
    }

    public void clearFirstConnection() {
        FileUtils.deleteFile(configPath + "config/firstConnection");
    }

    public void ensureLoaded() {
        FileUtils.makeDirs(configPath + "config/");
    }

    /** A value kept as a file of the config folder; 0 when there is none. */
    public long readLong(String key) {
        // A missing file and unparsable text both give 0; text such as "42\n" reads as 42 because
        // of the trim.
        String text = FileUtils.readFileString(configPath + "config/" + key);
        try {
            return text == null ? 0L : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public void writeLong(String key, long value) {
        // append is false, so each write replaces the file's previous value.
        FileUtils.writeFile(configPath + "config/" + key, String.valueOf(value), false);
    }

    public byte[] readBytes(String dir, String name, int offset, int length) {
        byte[] out = new byte[length];
        // A missing file or a failed read returns null instead of throwing.
        try (RandomAccessFile in = new RandomAccessFile(new File(dir, name), "r")) {
            in.seek(offset);
            int n = in.read(out);
            // A short read near the end of the file: with 10 bytes on disk, offset 8 and length 5,
            // n is 2 and a 2-byte array is returned. At or past the end, read returns -1 and the
            // result is an empty array.
            if (n < length) {
                byte[] part = new byte[Math.max(n, 0)];
                System.arraycopy(out, 0, part, 0, part.length);
                return part;
            }
        } catch (IOException e) {
            return null;
        }
        return out;
    }

    public void writeBytes(String dir, String name, byte[] data, boolean append) throws IOException {
        // The folder is created first, so the stream can open a file in a new directory; write
        // failures go to the caller.
        new File(dir).mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name), append)) {
            out.write(data);
        }
    }
}

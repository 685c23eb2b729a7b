/*
 * Keeps one GATT client per patch address and routes its events to the rest of the app. connect
 * opens the link and records it in gatts. Once the link is connected, onServicesDiscovered fills
 * writeCharacteristics, switches on notifications and broadcasts ACTION_GATT_READY. Each
 * notification then goes to the IpcWrapper read listeners tagged with its address. On
 * disconnection only the write characteristic is forgotten; the GATT entry stays in gatts until
 * connect replaces it or shutdown closes and clears both maps.
 */
package com.zenrenor.mpatchandroidapp.spatchhost;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.storage.file.Logger;
import app.storage2.IpcWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Bound service that holds the GATT links to the patches: connects, discovers services, picks the
 * write characteristic and enables notifications on the notifying one (by their properties),
 * hands received notifications to the host through IpcWrapper and broadcasts link changes.
 */
public class BluetoothLeService extends Service {
    /**
     * Both broadcasts carry the device address in EXTRA_ADDRESS, so receivers can tell which patch
     * changed.
     */
    public static final String ACTION_GATT_READY = "com.zenrenor.mpatchandroidapp.spatchhost.ACTION_GATT_READY";
    public static final String ACTION_GATT_DISCONNECTED = "com.zenrenor.mpatchandroidapp.spatchhost.ACTION_GATT_DISCONNECTED";
    public static final String EXTRA_ADDRESS = "address";
    /**
     * This is the standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it is what makes the remote side actually send notifications.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Lets a client in the same process reach the service object directly after binding.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Keyed by device address. An entry outlives a disconnection, so disconnect(address) and write
     * still find the old GATT until connect replaces it.
     */
    public final Map<String, BluetoothGatt> gatts = new HashMap<>();
    /**
     * Holds at most one characteristic per address: the first writable one met during discovery.
     */
    public final Map<String, BluetoothGattCharacteristic> writeCharacteristics = new HashMap<>();
    private final IBinder binder = new LocalBinder();

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            // Discovery is started right on connection; its result arrives in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The GATT object is kept so a later connect can close it; only the characteristic
                // is dropped, so no write goes to a stale one.
                writeCharacteristics.remove(address);
                broadcast(ACTION_GATT_DISCONNECTED, address);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String address = gatt.getDevice().getAddress();
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    // The containsKey test keeps the first writable characteristic in discovery
                    // order. For example, when two services each offer one, the first service's
                    // characteristic wins.
                    if ((p & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0
                            && !writeCharacteristics.containsKey(address)) {
                        writeCharacteristics.put(address, c);
                    }
                    if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        // The local flag only lets Android deliver notifications to gattCallback;
                        // the descriptor write below asks the patch to send them.
                        gatt.setCharacteristicNotification(c, true);
                        BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
                        if (d != null) {
                            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(d);
                        }
                    }
                }
            }
            // Sent after every discovery callback, whatever its status. Listeners may therefore
            // find no entry in writeCharacteristics for this address.
            broadcast(ACTION_GATT_READY, address);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Raw notification bytes go out with the sender's address, so one listener can serve
            // several patches.
            IpcWrapper.getInstance(BluetoothLeService.this).notifyReadListeners(gatt.getDevice().getAddress(), characteristic.getValue());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean connect(String address) {
        // The adapter is null on hardware without Bluetooth.
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || address == null) return false;
        // Closing any earlier GATT for the same address first keeps a single live client per
        // patch.
        BluetoothGatt old = gatts.remove(address);
        if (old != null) old.close();
        // autoConnect false asks for a direct connection attempt rather than a background one.
        BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        gatts.put(address, gatt);
        // Reports whether connectGatt returned a GATT object; the connection itself completes
        // later in onConnectionStateChange.
        return gatt != null;
    }

    public boolean write(String address, BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = gatts.get(address);
        // False when there is no link for the address or when Android refuses to queue the write.
        // The caller sets the characteristic's value beforehand.
        return gatt != null && gatt.writeCharacteristic(characteristic);
    }

    public void disconnect(String address) {
        BluetoothGatt gatt = gatts.get(address);
        // Only disconnects, without closing. The callback then reports STATE_DISCONNECTED and
        // ACTION_GATT_DISCONNECTED goes out.
        if (gatt != null) gatt.disconnect();
    }

    /** Drops every link. */
    public void disconnect() {
        // The GATT objects stay in gatts, so connect can later close and replace each one.
        for (BluetoothGatt gatt : gatts.values()) gatt.disconnect();
    }

    /** Drops and closes every link; with stopSelf the service also ends. */
    public void shutdown(boolean stopSelf) {
        // Closing after disconnecting releases the clients. Both maps are cleared next, so no
        // method finds a closed GATT afterwards.
        for (BluetoothGatt gatt : gatts.values()) {
            gatt.disconnect();
            gatt.close();
        }
        gatts.clear();
        writeCharacteristics.clear();
        if (stopSelf) stopSelf();
        Logger.info("BluetoothLeService", "shutdown()");
    }

    private void broadcast(String action, String address) {
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(new Intent(action).putExtra(EXTRA_ADDRESS, address).setPackage(getPackageName()));
    }
}

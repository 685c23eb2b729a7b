/*
 * Handles Bluetooth adapter state broadcasts for the main activity. When the adapter turns on, it
 * restarts patch scanning through the activity's scanner. When it turns off, it marks the
 * connection down, runs the activity's disconnect handling, detaches the current device's data
 * listener and disconnects the BLE service reached through the patch manager's host. Any other
 * state is ignored.
 */
package app.server.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.storage.file.Logger;
import app.activity.PatchManager;
import app.activity.StorageException;
import app.ble.patch.PatchDeviceManager;
import app.storage2.ActivityContext;

import com.zenrenor.mpatchandroidapp.main.MainActivity;
import com.zenrenor.mpatchandroidapp.spatchhost.BluetoothLeService;

public class BluetoothStateReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public BluetoothStateReceiver(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // The key is the value of BluetoothAdapter.EXTRA_STATE. The default of -1 matches neither
        // state, so an intent without the extra changes nothing.
        int intExtra = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
        if (intExtra == BluetoothAdapter.STATE_ON) {
            if (this.activity.scanner != null) {
                try {
                    Logger.debug(MainActivity.TAG, "onStartScanning()");
                    ((PatchDeviceManager) this.activity.scanner).startScan();
                    return;
                } catch (StorageException e) {
                    e.printStackTrace();
                    return;
                }
            }
            return;
        }
        if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1) == BluetoothAdapter.STATE_OFF) {
            Logger.error(MainActivity.TAG, "turn off bluetooth");
            this.activity.updateConnectionState(false);
            this.activity.onDeviceDisconnected();
            if (this.activity.patchManager != null)
                this.activity.patchManager.removeDataListener(this.activity.currentDevice);
            // Each link from the patch manager through the host to the service may be null and is
            // checked, so a partly set-up activity skips the disconnect.
            PatchManager manager = this.activity.patchManager;
            if (manager != null) {
                ActivityContext host = manager.host;
                if (host != null) {
                    BluetoothLeService service = host.bluetoothService;
                    if (service != null) {
                        service.disconnect();
                    }
                }
            }
        }
    }
}

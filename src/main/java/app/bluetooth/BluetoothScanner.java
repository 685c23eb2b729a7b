/*
 * Starts and stops classic Bluetooth discovery through the adapter that the Bluetooth system
 * service supplies for the given activity.
 */
package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Wraps BluetoothAdapter to start/stop device scan.
 */
public class BluetoothScanner {
    /**
     * Stays null when no activity is given or the service or adapter is unavailable, and then both
     * scan methods report false.
     */
    public BluetoothAdapter adapter = null;

    public BluetoothScanner(Activity activity) {
        if (null == activity)
            return;
        BluetoothManager bm = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (null != bm)
            adapter = bm.getAdapter();
    }
    public boolean startScan(){
        if (adapter == null)
            return false;
        // A discovery already in progress counts as success and is not restarted; stopScan
        // likewise reports true when nothing is running.
        if (!adapter.isDiscovering()) {
            return adapter.startDiscovery();
        }
        return true;
    }
    public boolean stopScan(){
        if (adapter == null)
            return false;
        if (adapter.isDiscovering()) {
            return adapter.cancelDiscovery();
        }
        return true;
    }
}

/*
 * Gets the Bluetooth adapter through an activity and, on API 26 and later, its LE scanner.
 * Construction throws StorageException when the BluetoothManager or the adapter is missing. The
 * scanning flag starts false and isScanning reports it.
 */
package app.storage2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.os.Build;

import app.activity.StorageException;

public class BleScanner  {

    public BluetoothLeScanner leScanner;
    public BluetoothAdapter.LeScanCallback leScanCallback;
    public ScanCallback scanCallback;
    public BluetoothAdapter adapter;
    public boolean scanning = false;

    public BleScanner(Activity activity)
            throws StorageException {

        BluetoothManager bm = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm == null) {
            throw new StorageException("Unable to initialize BluetoothManager.");
        }

        this.adapter = bm.getAdapter();
        if (this.adapter == null) {
            throw new StorageException("Unable to obtain a BluetoothAdapter.");
        }

        // Below API 26 leScanner stays null, so callers must check it before use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.leScanner = this.adapter.getBluetoothLeScanner();
        }
    }

    public boolean isScanning()
    {
        return this.scanning;
    }
}

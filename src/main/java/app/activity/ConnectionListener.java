/*
 * Scan callback; PatchController uses it to find its device again by address.
 */
package app.activity;

import app.ble.patch.PatchDevice;

public interface ConnectionListener {

    void onDeviceDetected(PatchDevice device);
}

/*
 * Callback pair for patch sensor data, carrying a system timestamp and a values array, and for
 * sensor status.
 */
package app.activity;

import app.ble.patch.PatchDevice;

public interface SensorListener {
    void onSensorData(PatchDevice device, long systemMillis, int param2, int param3, int[] value);

    void onSensorStatus(PatchDevice device, int param2, int param3);
}

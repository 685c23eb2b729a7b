package device.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.activity.DeviceHost;
import app.ble.patch.host.ActivityDeviceHost;

public class FirmwarePathHolder {
    public String firmwarePath;

    public FirmwarePathHolder(Device device, DeviceHost context) {
        Activity activity = ((ActivityDeviceHost) context).activity;
        SharedPreferences prefs = null;

        if (activity != null) {
            prefs = activity.getPreferences(Context.MODE_PRIVATE);
        }

        if(prefs == null) {
            firmwarePath = null;
        }
        else {
            String device_serial = "SPatch3_BP_FW_Path";
            firmwarePath = prefs.getString(device_serial, null);
        }
    }
}

/*
 * Reads a firmware path from the activity's private SharedPreferences under a fixed key. The path
 * is null when there is no activity or no stored value. The cast throws ClassCastException unless
 * the context is an ActivityContext.
 */
package device.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.activity.PatchHost;
import app.storage2.ActivityContext;

public class FirmwarePathHolder {
    public String firmwarePath;

    public FirmwarePathHolder(Device device, PatchHost context) {
        Activity activity = ((ActivityContext) context).activity;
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

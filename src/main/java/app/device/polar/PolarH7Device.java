/*
 * Wraps a heart-rate strap as a PatchDevice: isPolarH7 picks it out by advertised name, connect
 * and release give the manager this device's address and this object as listener, and heart rates
 * that arrive through onProgress go straight to notifyProgress.
 */
package app.device.polar;

import app.activity.ProgressAware;
import app.activity.NamedPart;
import app.activity.PatchInfo;
import app.activity.DeviceProgressListener;
import app.ble.patch.PatchDevice;
import app.storage2.ActivityContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PolarH7Device extends PatchDevice implements DeviceProgressListener {

    public PolarH7Device(PatchInfo deviceInfo, ProgressAware callback) {
        super(deviceInfo, callback, 1.0f, 1.0f, 1.0f, 1, null);
    }

    /**
     * Matches any name that contains the literal anywhere, so longer names that include it still
     * pass; a null info or null name gives false instead of throwing.
     */
    public static boolean isPolarH7(PatchInfo deviceInfo) {
        if (deviceInfo == null) {
            return false;
        }
        if (deviceInfo.name == null)
            return false;
        if (!deviceInfo.name.contains("Polar H7"))
            return false;
        return true;
    }

    /**
     * The manager is cast to ActivityContext, so a manager of any other type throws
     * ClassCastException here and in connect.
     */
    @Override
    public void release() {
        ((ActivityContext) manager).disconnect(deviceInfo.address, this);
    }

    @Override
    public void connect() throws NamedPart {
        ((ActivityContext) manager).connect(deviceInfo.address, this);
    }

    @Override
    public void handleData(byte[] data) {
        // builds a timestamped hex dump of the data; the text is not used further
        long ts = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String text = sdf.format(new Date(ts)) + ": ";
        for (int i = 0; i < data.length; i++) {
            text += String.format(Locale.getDefault(), "%02X ", data[i]);
        }
    }

    @Override
    public void onProgress(PatchInfo deviceInfo, int hr) {
        notifyProgress(hr);
    }
}

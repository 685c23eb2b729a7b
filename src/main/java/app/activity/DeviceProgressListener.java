/*
 * Declares a callback that reports an integer progress value for a PatchInfo device.
 */
package app.activity;

public interface DeviceProgressListener {
    public void onProgress(PatchInfo patchDevice, int value);
}

package app.activity;

public interface ProgressListener2 {
    /**
     * Reports a progress value for the given patch device.
     */
    public void onProgress(PatchInfo patchDevice, int value);
}

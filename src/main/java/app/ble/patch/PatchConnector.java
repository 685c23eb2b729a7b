package app.ble.patch;

import device.protocol.FrameListener;

/**
 * Lets a caller choose a patch by device id, get its FrameListener, and release it.
 */
public interface PatchConnector {

    void selectPatch(String deviceId);

    FrameListener getPatch();

    void release();

}

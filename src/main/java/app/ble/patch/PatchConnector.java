package app.ble.patch;

import device.protocol.FrameListener;

/**
 * Lets a caller choose the current state by name, get its FrameListener, and release it.
 */
public interface PatchConnector {

    void selectState(String stateName);

    FrameListener getState();

    void release();

}

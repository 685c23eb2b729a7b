package app.ble.patch;

import device.protocol.FrameListener;

/**
 * Looks up a state's FrameListener by its name.
 */
public interface PatchLookup {

    FrameListener findState(String stateName);

}

package app.ble.patch;

import device.protocol.FrameListener;

/**
 * Looks up a patch's FrameListener by device id.
 */
public interface PatchLookup {

    FrameListener findPatch(String deviceId);

}

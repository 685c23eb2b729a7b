/*
 * First OTA step. On entry it moves to OTA Start if the device reports it can start, and otherwise
 * calls retry(). Responses arriving in this state are ignored.
 */
package app.device.states.ota;

import app.ble.patch.PatchConnector;
import device.protocol.Device;

/**
 * Ready.
 */
public class OtaReadyState extends OtaState {

    public OtaReadyState(PatchConnector connector, Device device) {
        super("Ready", connector, device);
    }

    @Override public void onEnter() {
        if (device.canStart()) {
            connector.selectState("Start");
        } else {
            retry();
        }
    }

    @Override public void onExit() {
    }

    @Override public void onResponse(byte anAck, byte[] aResponse) {
        // Ignore.
    }
}

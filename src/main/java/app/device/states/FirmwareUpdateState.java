/*
 * Entering this state switches the device's state lookup to an OTA factory and then selects Ready;
 * leaving it and incoming frames do nothing.
 */
package app.device.states;

import app.ble.patch.PatchConnector;
import app.device.states.ota.OtaStateFactory;
import device.protocol.Device;
import device.protocol.Frame;

/**
 * Hands the device over to the OTA steps, starting with Ready.
 */
public class FirmwareUpdateState extends State {
    public FirmwareUpdateState(PatchConnector connector, Device device) {
        super("FW-Update", connector, device);
    }

    @Override
    public void onEnter() {
        // The lookup is replaced before the selection below, so Ready is selected with the OTA
        // factory already in place.
        device.lookup = new OtaStateFactory(connector, device);
        connector.selectState("Ready");
    }

    @Override
    public void onExit() {
    }

    @Override
    public void onMessage(Frame aFrame) {
    }
}

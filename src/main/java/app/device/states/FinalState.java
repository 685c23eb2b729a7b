/*
 * Terminal state that logs the device's current state name and resets the device on entry. It
 * resets the device again on every incoming frame, whatever its command.
 */
package app.device.states;

import app.ble.patch.PatchConnector;
import device.protocol.Device;
import device.protocol.Frame;

/**
 * Final state.
 */
public class FinalState extends State {

    public FinalState(PatchConnector connector, Device device) {
        super("Final", connector, device);
    }

    @Override public void onEnter() {
        device.log("INFO", "Final State: " + device.stateName());
        device.reset();
    }

    @Override public void onExit() {
    }

    @Override public void onMessage(Frame aFrame) {
        device.reset();
    }
}

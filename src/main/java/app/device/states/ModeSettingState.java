/*
 * Applies a device mode when the device supports one, then moves on to Registration. Unsupported
 * devices skip ahead at once. Supported ones select this state again every five seconds until an
 * incoming frame is accepted by sendFrame.
 */
package app.device.states;

import app.ble.patch.PatchConnector;
import device.protocol.Device;
import device.protocol.Frame;

/**
 * Set mode state.
 */
public class ModeSettingState extends State {

    public ModeSettingState(PatchConnector connector, Device device) {
        super("Mode Setting", connector, device);
    }

    @Override public void onEnter() {
        // Without mode support no timeout is scheduled, so Registration follows at once.
        if (device.modeSupported == true) {
            device.modePending = false;
            device.setMode(10, 2);
            schedule(new Runnable() {
                @Override public void run() {
                    connector.selectState("Mode Setting");
                }
            }, 5000);
        } else {
            connector.selectState("Registration");
        }
    }

    @Override public void onExit() {
    }

    @Override public void onMessage(Frame aFrame) {
        // Only a true result from sendFrame ends the wait. The timeout is cancelled before the
        // state changes.
        if (device.sendFrame(aFrame)) {
            cancelTimeout();
            connector.selectState("Registration");
        }
    }
}

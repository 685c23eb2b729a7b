/*
 * Asks the device for its information, then waits for a ReadResponse frame. That frame goes to the
 * device for processing, and the connector then moves to Mode Setting. Other commands are ignored.
 */
package app.device.states;

import app.ble.patch.PatchConnector;
import device.protocol.Command;
import device.protocol.Device;
import device.protocol.Frame;

/**
 * Device information query state.
 */
public class DeviceInfoState extends State {

    public DeviceInfoState(PatchConnector connector, Device device) {
        super("Device Information Query", connector, device);
    }

    @Override public void onEnter() {
        device.queryDeviceInfo();
        // After five seconds this same state is selected again, which repeats the query.
        schedule(new Runnable() {
            @Override public void run() {
                connector.selectState("Device Information Query");
            }
        }, 5000);
    }

    @Override public void onExit() {

    }

    @Override public void onMessage(Frame aFrame) {
        if (aFrame.command == Command.ReadResponse) {
            device.processInfo(aFrame);
            connector.selectState("Mode Setting");
        }
    }
}

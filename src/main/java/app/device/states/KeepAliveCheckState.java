/*
 * Sends one keep-alive command on entry and arms a five-second timeout that logs a warning and
 * resets the device; the first frame received cancels that timeout and selects Working.
 */
package app.device.states;

import app.ble.patch.PatchConnector;
import device.protocol.CommandBuilder;
import device.protocol.Device;
import device.protocol.Frame;

/**
 * Asks the patch whether it is still there; any answer goes back to Working, none resets.
 */
public class KeepAliveCheckState extends State {
    public KeepAliveCheckState(PatchConnector connector, Device device) {
        super("KeepAliveCheck", connector, device);
    }

    @Override
    public void onEnter() {
        device.write(CommandBuilder.instance.buildKeepAlive());
        schedule(new Runnable() {
            @Override
            public void run() {
                device.log("WARN", "KeepAlive Timeout");
                device.reset();
            }
        }, 5000);
    }

    @Override
    public void onExit() {
    }

    @Override
    public void onMessage(Frame aFrame) {
        // Any frame counts as an answer; its content is not checked before the timeout is dropped.
        cancelTimeout();
        connector.selectState("Working");
    }
}

/*
 * Tells the device to begin starting, then passes every incoming frame to the device for
 * processing. A Composite frame cancels the timeout and moves the connector to Working. Until one
 * arrives, a warning is logged and the state is re-entered every three seconds.
 */
package app.device.states;

import app.ble.patch.PatchConnector;
import device.protocol.Command;
import device.protocol.Device;
import device.protocol.Frame;

/**
 * Start state.
 */
public class StartState extends State {

    public StartState(PatchConnector connector, Device device) {
        super("Start", connector, device);
    }

    @Override public void onEnter() {
        device.beginStart();
        schedule(new Runnable() {
            @Override public void run() {
                device.log("WARN", "Start Timeout");
                connector.selectState("Start"); // Re-enter.
            }
        }, 3000);
    }

    @Override public void onExit() {
    }

    @Override public void onMessage(Frame aFrame) {
        // Every frame is processed here, not only the Composite frame that ends the wait.
        device.processFrame(aFrame);
        if (aFrame.command == Command.Composite) {
            cancelTimeout();
            connector.selectState("Working");
        }
    }
}

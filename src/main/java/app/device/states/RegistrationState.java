/*
 * Starts key registration on the device and waits for a ResponseTransferKey frame, logging a
 * warning and selecting this state again every five seconds. The frame's payload is stored as the
 * key before the connector moves to Start. If storing throws, the connection is released instead.
 * Other frames are ignored.
 */
package app.device.states;

import android.util.Log;

import app.ble.patch.PatchConnector;
import device.protocol.Command;
import device.protocol.Device;
import device.protocol.Frame;

/**
 * Key registration state.
 */
public class RegistrationState extends State {

    public RegistrationState(PatchConnector connector, Device device) {
        super("Registration", connector, device);
    }

    @Override public void onEnter() {
        device.startRegistration();
        schedule(new Runnable() {
            @Override public void run() {
                device.log("WARN", "Timeout Registration state");
                connector.selectState("Registration");
            }
        }, 5000);
    }

    @Override public void onExit() {
    }

    @Override public void onMessage(Frame aFrame) {
        // Store the transferred key.
        if (aFrame.command == Command.ResponseTransferKey) {
            byte[] payload;

            // Any exception from storeKey ends the session rather than waiting for the next retry.
            try {
                payload = aFrame.payload;
                device.storeKey(payload);
				Log.e("Registration","chageState StartState (ecg)");
                connector.selectState("Start");
            } catch (Exception e) {
                // The message is null for exceptions created without one.
                String message = e.getLocalizedMessage();
                device.log("ERROR", message);

                // release() exits this state, which cancels the scheduled retry.
                connector.release();
            }
        }
    }
}

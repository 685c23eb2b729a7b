/*
 * Writes the OTA start frame built by the shared PacketFramer, then waits for its OTA response. An
 * ack of 0 moves the connector to Update. An ack of 1 logs RSP_FAIL, and any other value is logged
 * with its number. Every non-zero ack then releases the connection.
 */
package app.device.states.ota;

import app.ble.patch.PatchConnector;
import device.protocol.Device;
import device.protocol.Frame;
import device.protocol.PacketFramer;

/**
 * Sends the OTA start frame and handles its response.
 */
public class OtaStartState extends OtaState {

    public OtaStartState(PatchConnector connector, Device device) {
        super("Start", connector, device);
    }

    @Override public void onEnter() {
        byte[] frame = PacketFramer.instance.frameStart();
        device.write(frame);
    }

    @Override public void onExit() {
    }

    @Override public void onResponse(byte ack, byte[] unused) {
        if (ack == 0) {
            connector.selectState("Update");
        } else {
            if (ack == 1) {
                device.log("INFO", "RSP_FAIL");
            } else {
                // The byte is signed, so a raw 0xFF ack is logged as -1.
                String message = "Invalid RSP Result: " + (int) ack;
                device.log("INFO", message);
            }
            connector.release();
        }
    }
}

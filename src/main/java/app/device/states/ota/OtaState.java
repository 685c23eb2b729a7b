/*
 * Base for OTA states. It prefixes each name with "OTA-", so "Start" becomes "OTA-Start". Only
 * BP_OTA_RSP frames reach subclasses, which receive the first payload byte as the ack.
 */
package app.device.states.ota;

import app.ble.patch.PatchConnector;
import device.protocol.Command;
import device.protocol.Device;
import device.protocol.Frame;
import app.device.states.State;

/**
 * Base OTA state.
 */
public abstract class OtaState extends State {

    public OtaState(String name, PatchConnector connector, Device device) {
        super("OTA-" + name, connector, device);
    }

    @Override public void onMessage(Frame aFrame) {
        if (aFrame.command == Command.BP_OTA_RSP) {
            // The payload must hold at least one byte. An empty one throws
            // ArrayIndexOutOfBoundsException.
            byte type = aFrame.payload[0];
            // The full payload is passed on, ack byte included.
            byte[] payload = aFrame.payload;
            onResponse(type, payload);
        }
    }

    public abstract void onResponse(byte anAck, byte[] aPayload);
}

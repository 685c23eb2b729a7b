/*
 * Sends the stop frame on entry; on a response, whatever its ack value, it logs the ack, restores
 * the normal state factory and selects the device information query so the session starts again.
 */
package app.device.states.ota;

import app.ble.patch.PatchConnector;
import app.device.states.StateFactory;
import device.protocol.Device;
import device.protocol.PacketFramer;

/**
 * Ends the update; once the patch acknowledges, the session starts again.
 */
public class OtaStopState extends OtaState {
    public OtaStopState(PatchConnector connector, Device device) {
        super("Stop", connector, device);
    }

    @Override
    public void onEnter() {
        device.write(PacketFramer.instance.frameStop());
    }

    @Override
    public void onExit() {
    }

    @Override
    public void onResponse(byte ack, byte[] payload) {
        device.log("INFO", "OTA Stop RSP " + (int) ack);
        device.lookup = new StateFactory(connector, device);
        connector.selectState("Device Information Query");
    }
}

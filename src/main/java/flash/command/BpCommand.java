package flash.command;

import app.ble.patch.PatchConnector;
import app.device.states.ota.OtaState;
import device.protocol.Device;
import device.protocol.Frame;

/**
 * Base for flash commands; every name gets the "BP-" prefix, and frame and response callbacks are
 * ignored unless a subclass overrides them.
 */
public abstract class BpCommand extends OtaState {

    public BpCommand(String name, PatchConnector transport, Device link) {
        super("BP-" + name, transport, link);
    }

    public abstract void send(byte commandId, byte dataSize, byte param, int address, byte[] data);

    @Override
    public void onMessage(Frame frame) {
    }

    @Override
    public void onResponse(byte command, byte[] data) {
    }
}

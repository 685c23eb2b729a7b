package flash.command;

import app.ble.patch.PatchConnector;
import device.protocol.Device;

/**
 * Bootloader command "Read ID": asks for the chip id, then reads the mode.
 */
public class ReadIdCommand extends BpCommand {
    public ReadIdCommand(PatchConnector transport, Device link) {
        super("Read ID", transport, link);
    }

    @Override
    public void onEnter() {
        // Command 0x01 goes out with no data, and Read Mode follows at once without waiting for a
        // reply.
        send((byte) 0x01, (byte) 0, (byte) 0, 0, null);
        connector.selectState("Read Mode");
    }

    @Override
    public void onExit() {
    }

    @Override
    public void send(byte commandId, byte dataSize, byte param, int address, byte[] data) {
        writeFrame(commandId, dataSize, param, address, data);
    }
}

/*
 * On entry, sends the boot mode request (0x02, no data) and goes straight on to "Erase Flash"
 * without waiting for the answer.
 */
package flash.command;

import app.ble.patch.PatchConnector;
import device.protocol.Device;

/**
 * Bootloader command "Read Mode": asks for the boot mode, then erases the flash.
 */
public class ReadModeCommand extends BpCommand {
    public ReadModeCommand(PatchConnector transport, Device link) {
        super("Read Mode", transport, link);
    }

    @Override
    public void onEnter() {
        send((byte) 0x02, (byte) 0, (byte) 0, 0, null);
        connector.selectState("Erase Flash");
    }

    @Override
    public void onExit() {
    }

    @Override
    public void send(byte commandId, byte dataSize, byte param, int address, byte[] data) {
        // The frame is written as given, with no retry.
        writeFrame(commandId, dataSize, param, address, data);
    }
}

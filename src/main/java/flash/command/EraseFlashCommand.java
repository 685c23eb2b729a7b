/*
 * On entry, sends the bootloader erase command (0x03, no data) and moves straight to "Program FW"
 * without waiting for an answer.
 */
package flash.command;

import app.ble.patch.PatchConnector;
import device.protocol.Device;

/**
 * Bootloader command "Erase Flash": erases the application flash, then programs it.
 */
public class EraseFlashCommand extends BpCommand {
    public EraseFlashCommand(PatchConnector transport, Device link) {
        super("Erase Flash", transport, link);
    }

    @Override
    public void onEnter() {
        send((byte) 0x03, (byte) 0, (byte) 0, 0, null);
        connector.selectState("Program FW");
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

/*
 * On entry, reads the firmware and sends it as 0x04 frames whose address is the byte offset, then
 * moves to "Program CRC". Without a firmware file it releases the link instead.
 */
package flash.command;

import app.ble.patch.PatchConnector;
import device.protocol.Device;

import java.util.Arrays;

/**
 * Bootloader command "Program FW": writes the firmware file in 128-byte blocks, then its CRC.
 */
public class ProgramFwCommand extends BpCommand {
    public ProgramFwCommand(PatchConnector transport, Device link) {
        super("Program FW", transport, link);
    }

    @Override
    public void onEnter() {
        byte[] firmware = ProgramCrcCommand.readFirmware(device);
        if (firmware == null) {
            connector.release();
            return;
        }
        for (int offset = 0; offset < firmware.length; offset += 128) {
            // copyOfRange pads past the end with zeros. For example, a 300-byte file gives blocks
            // at 0, 128 and 256, and the last one holds 44 file bytes and 84 zeros.
            send((byte) 0x04, (byte) 128, (byte) 0, offset, Arrays.copyOfRange(firmware, offset, offset + 128));
        }
        connector.selectState("Program CRC");
    }

    @Override
    public void onExit() {
    }

    @Override
    public void send(byte commandId, byte dataSize, byte param, int address, byte[] data) {
        writeFrame(commandId, dataSize, param, address, data);
    }
}

/*
 * On entry, reads the firmware file again and computes a CRC32 over all of it. It then sends
 * command 0x05 with the firmware length in the address field and the CRC as four data bytes. The
 * link is released afterwards whether or not the file could be read.
 */
package flash.command;

import app.ble.patch.PatchConnector;
import device.protocol.Device;

import device.protocol.FirmwarePathHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

/**
 * Bootloader command "Program CRC": writes the firmware's CRC32 and length, which ends the flashing.
 */
public class ProgramCrcCommand extends BpCommand {
    public ProgramCrcCommand(PatchConnector transport, Device link) {
        super("Program CRC", transport, link);
    }

    @Override
    public void onEnter() {
        byte[] firmware = readFirmware(device);
        if (firmware != null) {
            CRC32 crc = new CRC32();
            crc.update(firmware);
            // The CRC goes out little-endian: a value 0xA1B2C3D4 is sent as D4 C3 B2 A1.
            send((byte) 0x05, (byte) 4, (byte) 0, firmware.length, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).array());
        }
        // Releasing ends the flashing sequence; no state follows.
        connector.release();
    }

    @Override
    public void onExit() {
    }

    @Override
    public void send(byte commandId, byte dataSize, byte param, int address, byte[] data) {
        writeFrame(commandId, dataSize, param, address, data);
    }

    /** The firmware file named in the preferences, or null when there is none. */
    public static byte[] readFirmware(Device device) {
        try {
            // A missing path makes Paths.get throw; that is caught like an unreadable file and
            // also gives null.
            return Files.readAllBytes(Paths.get(new FirmwarePathHolder(device, device.host).firmwarePath));
        } catch (Exception e) {
            device.log("ERROR", "No firmware: " + e.getMessage());
            return null;
        }
    }
}

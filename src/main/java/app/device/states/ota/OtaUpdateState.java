/*
 * On entry reads the firmware image, writes a program-info frame and then one program frame per
 * 256-byte page through a chunked writer, and selects Stop. A missing image or a runtime failure
 * during writing releases the connector instead.
 */
package app.device.states.ota;

import app.ble.patch.PatchConnector;
import device.protocol.Device;
import device.protocol.PacketFramer;
import flash.command.ChunkedWriter;
import flash.command.ProgramCrcCommand;

import java.util.Arrays;

/**
 * Sends the firmware file in 256-byte program pages, then stops the update.
 */
public class OtaUpdateState extends OtaState {
    public OtaUpdateState(PatchConnector connector, Device device) {
        super("Update", connector, device);
    }

    @Override
    public void onEnter() {
        byte[] firmware = ProgramCrcCommand.readFirmware(device);
        if (firmware == null) {
            connector.release();
            return;
        }
        try {
            ChunkedWriter writer = new ChunkedWriter(device);
            writer.write(PacketFramer.instance.frameProgramInfo());
            for (int offset = 0; offset < firmware.length; offset += 256) {
                // copyOfRange pads past the end with zeros, so each page is 256 bytes: a 600-byte
                // image gives pages at 0, 256 and 512, the last holding 88 image bytes then 168
                // zeros. An empty image sends only the info frame.
                writer.write(PacketFramer.instance.frameProgram(offset, Arrays.copyOfRange(firmware, offset, offset + 256)));
            }
            connector.selectState("Stop");
        } catch (RuntimeException e) {
            device.log("ERROR", "Firmware update failed: " + e.getMessage());
            connector.release();
        }
    }

    @Override
    public void onExit() {
    }

    @Override
    public void onResponse(byte ack, byte[] payload) {
    }
}

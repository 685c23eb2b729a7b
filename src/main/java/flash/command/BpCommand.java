/*
 * Base for bootloader commands that run as OTA states. Subclasses implement send and use
 * writeFrame to emit a framed command, which is streamed to the device in paced chunks. Incoming
 * frames and responses are ignored.
 */
package flash.command;

import app.ble.patch.PatchConnector;
import app.device.states.ota.OtaState;
import device.protocol.Device;
import device.protocol.Frame;
import device.protocol.ProgramFrameBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BpCommand extends OtaState {

    public BpCommand(String name, PatchConnector transport, Device link) {
        // The state name gets a "BP-" prefix.
        super("BP-" + name, transport, link);
    }

    public abstract void send(byte commandId, byte dataSize, byte param, int address, byte[] data);

    @Override
    public void onMessage(Frame frame) {
    }

    @Override
    public void onResponse(byte command, byte[] data) {
    }

    /**
     * Writes one bootloader command frame: [id, size, param, address (LE), data] between the
     * program frame markers.
     */
    public final void writeFrame(byte commandId, byte dataSize, byte param, int address, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ProgramFrameBuilder.PREFIX, 0, 4);
        out.write(new byte[]{commandId, dataSize, param}, 0, 3);
        // The address is written little-endian, so 0x00001000 becomes 00 10 00 00. With 16 data
        // bytes the frame is 4+3+4+16+4 = 31 bytes.
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(address).array(), 0, 4);
        // Null data gives a 15-byte frame. dataSize is written as passed, not taken from
        // data.length.
        if (data != null) out.write(data, 0, data.length);
        out.write(ProgramFrameBuilder.SUFFIX, 0, 4);
        new ChunkedWriter(device).write(out.toByteArray());
    }
}

/*
 * Assembles outgoing command frames. Most builders form a body of one command code byte, a
 * two-byte little-endian length and the payload. They then pass it through wrap, so each result is
 * the body plus eight marker bytes. The header and footer equal the markers FrameParser searches
 * for.
 */
package device.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;

public class CommandBuilder {
    public static CommandBuilder instance = new CommandBuilder();

    public final static byte[] header = {(byte) 0x55, (byte) 0xAA, (byte) 0xFF, (byte) 0xFF};
    public final static byte[] footer = {(byte) 0x44, (byte) 0x99, (byte) 0xEE, (byte) 0xEE};

    /**
     * The catch exists because write(byte[]) declares IOException, which an in-memory
     * ByteArrayOutputStream does not raise.
     */
    public final byte[] wrap(byte[] data){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try{
            baos.write(header);
            baos.write(data);
            baos.write(footer);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return baos.toByteArray();
    }

    public byte[] buildKeepAlive(){
        return wrap(new byte[]{(byte) Command.KeepAlive.code, (byte) 0x00, (byte) 0x00});
    }

    /**
     * An empty body yields just the header and footer, eight bytes, the same bytes buildIdle
     * returns.
     */
    public byte[] buildNoOp(){
        return wrap(new byte[]{});
    }

    public byte[] buildSoftReset(){
        return wrap(new byte[]{(byte) Command.SWReset.code, (byte) 0x00, (byte) 0x00});
    }

    /**
     * The wrapped body holds sixteen placeholder bytes after code and length 0x10. The copy
     * overwrites them from index 7, past four header and three command/length bytes. arraycopy
     * throws once 7 plus the key length passes the 27-byte total.
     */
    public byte[] buildRegisterHostKey(byte[] hostKey){
        byte[] key = wrap(new byte[]{(byte) Command.RegisterHostKey.code, (byte)0x10, (byte)0x00,
                (byte)0x00, (byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04, (byte)0x05, (byte)0x06, (byte)0x07,
                (byte)0x08, (byte)0x09, (byte)0x0A, (byte)0x0B, (byte)0x0C, (byte)0x0D, (byte)0x0E, (byte)0x0F});
        System.arraycopy(hostKey, 0, key, 7, hostKey.length);
        return key;
    }

    public byte[] buildWriteByte(byte val){
        return wrap(new byte[]{(byte) Command.Write1ByteAddress.code, (byte)0x04, (byte)0x00,
                (byte)0x10, (byte)0x01, (byte)0x00, val});
    }

    /**
     * Length 5 counts four address bytes and one length byte. Address 0x12345678 is sent as 78 56
     * 34 12, and only the low byte of length survives, so 300 becomes 44.
     */
    public byte[] buildDataRequest(int address, int length){
        ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        byte[] header = {(byte) Command.DataRequest.code, (byte)0x05, (byte)0x00};
        bb.put(header);
        bb.putInt(address);
        bb.put((byte) (length & 0xFF));

        return wrap(bb.array());
    }

    public byte[] buildIdle(){
        return wrap(new byte[]{});
    }

    /**
     * One extra sensor code byte gives length 6 and a nine-byte buffer.
     */
    public byte[] buildTypedDataRequest(int address, int length, SensorType sensorType){
        ByteBuffer bb = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
        byte[] header = {(byte) Command.DataRequest.code, (byte)0x06, (byte)0x00};
        bb.put(header);
        bb.putInt(address);
        bb.put((byte) (length & 0xFF));
        bb.put((byte) sensorType.code);

        return wrap(bb.array());
    }

    public byte[] buildWriteData(int address, byte[] data){
        int data_length = data.length + 3; // 3 = 1 byte address + 2 byte length
        int frame_length = data_length + 3; // 3 = 1 byte command + 2 byte length

        // Example: ten data bytes give data_length 13 and frame_length 16. The bound keeps
        // data_length within two bytes, allowing at most 65529 data bytes.
        if(frame_length >= (1 << 16)) throw new InvalidParameterException("data length (" + data.length + ") is too long.");

        byte[] frame = new byte[frame_length];

        frame[0] = (byte) Command.Write1ByteAddress.code;
        frame[1] = (byte) ((data_length) & 0xFF);
        frame[2] = (byte) ((data_length >> 8) & 0xFF);

        frame[3] = (byte) (address & 0xFF);

        frame[4] = (byte) (data.length & 0xFF);
        frame[5] = (byte) ((data.length >> 8) & 0xFF);

        for(int i = 0; i < data.length; i++){
            frame[i + 6] = data[i];
        }

        System.arraycopy(frame, 6, data, 0, data.length);

        return wrap(frame);
    }

    /**
     * Throws when length + 7 reaches 65536; otherwise returns the eight-byte header-plus-footer
     * frame with no body.
     */
    public byte[] validateLength(int address, int length){
        int payload_length = length + 4 + 3; // length + 4 for address, 3 for command and message length
        if(payload_length >= (1 << 16)){
            throw new InvalidParameterException("data length (" + length + ") is too long.");
        }

        byte[] frame = {};

        return wrap(frame);
    }

}

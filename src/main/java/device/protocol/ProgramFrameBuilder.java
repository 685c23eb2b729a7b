/*
 * Builds inner frames bounded by four 0xff PREFIX bytes and four 0x7f SUFFIX bytes. buildInfoFrame
 * emits a fixed version record with a checksum. buildStopFrame and buildPingFrame each emit an
 * empty frame. buildProgramFrame carries one 256-byte block with its offset. PacketFramer nests
 * these inside the outer header and footer.
 */
package device.protocol;

import java.io.ByteArrayOutputStream;
import java.security.InvalidParameterException;

public class ProgramFrameBuilder {
    public final static byte[] PREFIX = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
    public final static byte[] SUFFIX = {(byte) 0x7f, (byte) 0x7f, (byte) 0x7f, (byte) 0x7f};

    public static ProgramFrameBuilder instance = new ProgramFrameBuilder();

    /**
     * Produces 20 bytes: four PREFIX, twelve data, four SUFFIX.
     */
    public byte[] buildInfoFrame(){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byte Application_Version_H = 0;
        byte Application_Version_M = 32;
        byte Application_Version_L = 31;
        byte Bootloader_Version = (byte) 0xDF;
        // Byte addition wraps: 0 + 32 + 31 + (byte) 0xDF, which is -33, gives 30 (0x1E).
        byte Checksum = (byte) (Application_Version_H + Application_Version_M + Application_Version_L + Bootloader_Version);
        byte[] data = { (byte) 0x0A, (byte) 0x00, (byte) 0x0C, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xD8,
                Application_Version_H, Application_Version_M, Application_Version_L, Bootloader_Version, Checksum};

        try {
            byteArrayOutputStream.write(PREFIX);
            byteArrayOutputStream.write(data);
            byteArrayOutputStream.write(SUFFIX);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * An empty data array leaves PREFIX and SUFFIX, eight bytes, identical to buildPingFrame.
     */
    public byte[] buildStopFrame(){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byte[] data = {};
        try {
            byteArrayOutputStream.write(PREFIX);
            byteArrayOutputStream.write(data);
            byteArrayOutputStream.write(SUFFIX);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return byteArrayOutputStream.toByteArray();
    }

    public byte[] buildPingFrame(){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byte[] data = {};
        try {
            byteArrayOutputStream.write(PREFIX);
            byteArrayOutputStream.write(data);
            byteArrayOutputStream.write(SUFFIX);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return byteArrayOutputStream.toByteArray();
    }

    public byte[] buildProgramFrame(int offset, byte[] program){
        if(program.length != 256) throw new InvalidParameterException("Invalid Program Data Length");
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // The offset goes high byte first, unlike CommandBuilder's little-endian fields, and bits
        // above the low 16 are dropped.
        byte dataOffset_H = (byte) ((offset >> 8) & 0xFF);
        byte dataOffset_L = (byte) (offset & 0xFF);
        byte checksum = (byte) (dataOffset_H + dataOffset_L);
        byte[] data = { (byte) 0x08, (byte) 0x01, (byte) 0x0D, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xD9,
                dataOffset_H, dataOffset_L};
        // The checksum sums both offset bytes and every program byte modulo 256, since compound
        // assignment narrows to byte. Example: offset 0x0102 with an all-zero block gives 3.
        for(byte b : program){
            checksum += b;
        }

        // Result is 274 bytes: 4 prefix, 9 header, 256 program, 1 checksum, 4 suffix.
        try {
            byteArrayOutputStream.write(PREFIX);
            byteArrayOutputStream.write(data);
            byteArrayOutputStream.write(program);
            byteArrayOutputStream.write(new byte[]{checksum});
            byteArrayOutputStream.write(SUFFIX);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return byteArrayOutputStream.toByteArray();
    }
}

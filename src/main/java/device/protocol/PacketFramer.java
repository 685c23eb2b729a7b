/*
 * Surrounds bodies with the outer header and footer. frameInfo, framePing, frameProgramInfo and
 * frameProgram nest a ProgramFrameBuilder frame, with its own prefix and suffix, inside these
 * markers. frameInfo takes its inner frame from buildStopFrame. frameStart and frameStop write a
 * three-byte command body directly, giving eleven-byte arrays.
 */
package device.protocol;

import java.io.ByteArrayOutputStream;

public class PacketFramer {
    public static PacketFramer instance = new PacketFramer();

    public final static byte[] header = {(byte) 0x55, (byte) 0xAA, (byte) 0xFF, (byte) 0xFF};
    public final static byte[] footer = {(byte) 0x44, (byte) 0x99, (byte) 0xEE, (byte) 0xEE};

    /**
     * Output is the input length plus eight; the empty array adds nothing. Example: an eight-byte
     * ping frame becomes sixteen bytes.
     */
    public byte[] frame(byte[] frame){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            baos.write(header);
            baos.write(new byte[]{});
            baos.write(frame);
            baos.write(footer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return baos.toByteArray();
    }

    public byte[] frameInfo(){
        return frame(ProgramFrameBuilder.instance.buildStopFrame());
    }

    public byte[] framePing(){
        return frame(ProgramFrameBuilder.instance.buildPingFrame());
    }

    public byte[] frameStart(){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            baos.write(header);
            baos.write(new byte[]{(byte) Command.BP_OTA_Start.code, (byte)0x00, (byte)0x00});
            baos.write(footer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return baos.toByteArray();
    }

    public byte[] frameStop(){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            baos.write(header);
            baos.write(new byte[]{(byte) Command.BP_OTA_Stop.code, (byte)0x00, (byte)0x00});
            baos.write(footer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return baos.toByteArray();
    }

    public byte[] frameProgramInfo(){
        return frame(ProgramFrameBuilder.instance.buildInfoFrame());
    }

    /**
     * data must be exactly 256 bytes or buildProgramFrame throws; a valid block gives 282 bytes.
     */
    public byte[] frameProgram(int offset, byte[] data){
        return frame(ProgramFrameBuilder.instance.buildProgramFrame(offset, data));
    }

}

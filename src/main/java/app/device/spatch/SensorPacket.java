/*
 * Decodes one frame queued by SyncFrameBuffer into public fields. The constructor checks for one
 * of three four-byte start markers, reads a little-endian header at fixed offsets, and for device
 * type 0x10 sets valid from the sample count and sequence number before reading the payload into
 * samples, or for data type 0x80 into rawValues and floatValues. A frame that fails a check leaves
 * valid false and SPatchDevice ignores it; a payload shorter than announced ends the read early
 * and leaves the unread entries zero.
 */
package app.device.spatch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SensorPacket {

    public byte deviceType;
    public byte dataType;
    public int sequenceNumber;
    /**
     * Taken from the last two of the four bytes that follow the sequence number.
     */
    public int eventCode;
    public int[] samples;
    public int[] rawValues;
    public float[] floatValues;
    public short sampleCount;
    /**
     * For data type 0x80 packets this field holds the entry count instead.
     */
    public short heartRate;
    public short payloadLength;
    /**
     * Only device type 0x10 frames can become valid; every other device type leaves it false.
     */
    public boolean valid = false;

    public SensorPacket(String deviceName, String deviceAddress, byte[] data) {
        long ts = System.currentTimeMillis();
        // Only four bytes are guaranteed here; a frame that ends inside the header throws
        // ArrayIndexOutOfBoundsException from the reads below.
        if (data.length > 4) {
            boolean frameStart =
                    ((data[0] == (byte) 0xFF) & (data[1] == (byte) 0xFF) & (data[2] == (byte) 0xFF) & (data[3] == (byte) 0xFF)) |
                            ((data[0] == (byte) 0xFF) & (data[1] == (byte) 0xFF) & (data[2] == (byte) 0xAA) & (data[3] == (byte) 0x55)) |
                            ((data[0] == (byte) 0x55) & (data[1] == (byte) 0xAA) & (data[2] == (byte) 0xFF) & (data[3] == (byte) 0xFF));
            if (frameStart) {
                // Little-endian 16-bit length: bytes 0x10 0x01 give 0x0110 = 272; the short cast
                // turns values from 32768 up negative, so the check below rejects them along with
                // zero and 32767.
                payloadLength = (short) ((data[4] & 0xff) + ((data[5] << 8) & 0xff00));
                if ((payloadLength > 0) && (payloadLength < 32767)) {
                    // Header from offset 6: device type, data type, two heart-rate bytes, four
                    // skipped bytes, sample count at 14 and 15, two sample-rate bytes, sequence
                    // number at 18 to 21, then four more bytes; the payload starts at 26.
                    int ptr = 6;
                    deviceType = data[ptr++];
                    dataType = data[ptr++];
                    // The two data[ptr++] reads run left to right, so the first byte is the low
                    // half.
                    heartRate = (short) ((data[ptr++] & 0xff) + ((data[ptr++] << 8) & 0xff00));

                    if (deviceType == 0x10) {

                        byte sampleCountLowHigh = data[ptr++];
                        byte sampleCountHighLow = data[ptr++];
                        byte sampleCountLowLow = data[ptr++];
                        byte sampleCountHighHigh = data[ptr++];
                        sampleCount = (short) ((data[ptr++] & 0xff) + ((data[ptr++] << 8) & 0xff00));
                        byte sampleRateLow = data[ptr++];
                        byte sampleRateHigh = data[ptr++];

                        // The top byte is masked with -16777216, which is 0xFF000000, keeping bit
                        // 31, so a top byte of 0x80 or more makes the number negative and the
                        // packet invalid.
                        sequenceNumber = (data[ptr++] & 0xff) + ((data[ptr++] << 8) & 0xff00) +
                                ((data[ptr++] << 16) & 0xff0000) + ((data[ptr++] << 24) & -16777216);
                        byte sequenceNumber0High = data[ptr++];
                        byte sequenceNumber0Low = data[ptr++];
                        byte sequenceNumber1High = data[ptr++];
                        byte sequenceNumber1Low = data[ptr++];

                        // the event code is the last two of the four bytes above
                        ptr -= 2;
                        eventCode = (data[ptr++] & 0xff) + ((data[ptr++] << 8) & 0xff00);

                        // sequenceNumber < 0 and the bit-31 test reject the same values;
                        // sampleCount must lie from 0 to 2047.
                        if (((sampleCount < 0) || (sampleCount >= 2048)) || ((sequenceNumber < 0) || ((sequenceNumber & 0x80000000) != 0)))
                            valid = false;
                        else
                            valid = true;

                        if (valid) {
                            // Allocated for every valid packet, so data type 0x80 and unlisted
                            // data types leave it all zeros.
                            samples = new int[sampleCount];
                            // Data types 0x10, 0x30, 0x50, 0x60 and 0x70 are all read the same
                            // way, as unsigned 16-bit values from 0 to 65535.
                            if ((dataType == 0x10) | (dataType == 0x30) | (dataType == 0x50)) {
                                // variable is a uint16
                                int index = 0;
                                while (index < sampleCount) {
                                    // Two bytes must remain; if the frame ends early the
                                    // constructor returns with valid still true and the unread
                                    // samples zero.
                                    if (((ptr + 1) >= data.length))
                                        return;
                                    int d = ((data[ptr++] & 0xff) + ((data[ptr++] << 8) & 0xff00));
                                    samples[index++] = d;
                                }
                            } else if (dataType == 0x20) {
                                // variable is an int16
                                int index = 0;
                                while (index < sampleCount) {
                                    if (((ptr + 1) >= data.length))
                                        return;
                                    int d = ((data[ptr++] & 0xff) + ((data[ptr++] << 8) & 0xff00));
                                    // Two's complement by hand: 0xFFFE gives ~d + 1 masked to 2,
                                    // so -2; values below 0x8000 pass unchanged.
                                    if (((d >> 15) & 0x1) == 1) {
                                        d = -(((~d) + 1) & 0xFFFF);
                                    }
                                    samples[index++] = d;
                                }
                            } else if (dataType == 0x40) {
                                // variable is an int32
                                int index = 0;
                                while (index < sampleCount) {
                                    // Each sample takes four bytes, so ptr + 3 must still lie
                                    // inside the frame.
                                    if (((ptr + 3) >= data.length))
                                        return;
                                    int d = (data[ptr++] & 0xff) + ((data[ptr++] << 8) & 0xff00) +
                                            ((data[ptr++] << 16) & 0xff0000) + ((data[ptr++] << 24) & -16777216);
                                    samples[index++] = d;
                                }
                            } else if (dataType == 0x60) {
                                // variable is a uint16
                                int index = 0;
                                while (index < sampleCount) {
                                    if (((ptr + 1) >= data.length))
                                        return;
                                    int d = (data[ptr++] & 0xff) + ((data[ptr++] << 8) & 0xff00);
                                    samples[index++] = d;
                                }
                            } else if (dataType == 0x70) {
                                // variable is a uint16
                                int index = 0;
                                while (index < sampleCount) {
                                    if (((ptr + 1) >= data.length))
                                        return;
                                    int d = (data[ptr++] & 0xff) + ((data[ptr++] << 8) & 0xff00);
                                    samples[index++] = d;
                                }
                            } else if (dataType == (byte) 0x80) {
                                // the entry count comes from heartRate;
                                // each entry is an int32 followed by a float32
                                int index = 0;
                                // heartRate is a short, so a value with its top bit set is
                                // negative and the allocation below throws
                                // NegativeArraySizeException.
                                int count = heartRate;
                                rawValues = new int[count];
                                floatValues = new float[count];
                                byte[] buffer = new byte[4];
                                while (index < count) {
                                    // Each entry needs eight bytes: a little-endian int32, then a
                                    // float32 that ByteBuffer reads little-endian from the four
                                    // copied bytes.
                                    if (((ptr + 7) >= data.length))
                                        return;
                                    int d = (data[ptr++] & 0xff) + ((data[ptr++] << 8) & 0xff00) +
                                            ((data[ptr++] << 16) & 0xff0000) + ((data[ptr++] << 24) & -16777216);
                                    rawValues[index] = d;
                                    buffer[0] = data[ptr++];
                                    buffer[1] = data[ptr++];
                                    buffer[2] = data[ptr++];
                                    buffer[3] = data[ptr++];
                                    float f = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                                    floatValues[index++] = f;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}

package patch;

import java.io.ByteArrayOutputStream;

/**
 * Part of the patch stand-in: builds the sensor frames a patch streams (S-PATCH layout, little
 * endian) and a synthetic ECG with a regular beat.
 */
public final class SensorFrames {
    public static final byte[] START = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    public static final byte[] END = {(byte) 0x7F, (byte) 0x7F, (byte) 0x7F, (byte) 0x7F};

    private SensorFrames() {
    }

    /**
     * One sensor packet: marker, length, device type 0x10, data type, heart rate, sample count,
     * rate, sequence, event code (battery), then the samples as unsigned 16-bit values.
     */
    public static byte[] packet(int dataType, int sequence, int heartRate, int eventCode, int rate, int[] samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(START, 0, 4);
        int length = 20 + samples.length * 2;
        le(out, length, 2);
        out.write(0x10);
        out.write(dataType);
        le(out, heartRate, 2);
        le(out, 0, 4);
        le(out, samples.length, 2);
        le(out, rate, 2);
        le(out, sequence, 4);
        le(out, 0, 2);
        le(out, eventCode, 2);
        for (int s : samples) le(out, s, 2);
        return out.toByteArray();
    }

    /** A beat packet (data type 0x80): the count in the heart-rate field, then index and strength pairs. */
    public static byte[] beats(int sequence, int[] indices) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(START, 0, 4);
        le(out, 20 + indices.length * 8, 2);
        out.write(0x10);
        out.write(0x80);
        le(out, indices.length, 2);
        le(out, 0, 4);
        le(out, 0, 2);
        le(out, 0, 2);
        le(out, sequence, 4);
        le(out, 0, 4);
        for (int index : indices) {
            le(out, index, 4);
            le(out, Float.floatToIntBits(1.0f), 4);
        }
        return out.toByteArray();
    }

    /** A packet between the frame markers, as it arrives over the link. */
    public static byte[] framed(byte[] packet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(packet, 0, packet.length);
        out.write(END, 0, 4);
        return out.toByteArray();
    }

    /** Samples of a synthetic ECG: a slow baseline wave with an R peak at each beat. */
    public static int[] ecg(long firstSample, int count, int rate, int bpm) {
        int[] out = new int[count];
        int beat = rate * 60 / bpm;
        for (int i = 0; i < count; i++) {
            long n = firstSample + i;
            int phase = (int) (n % beat);
            int peak = phase < 3 ? 700 - phase * 200 : 0;
            out[i] = 2048 + (int) (60 * Math.sin(2 * Math.PI * n / rate)) + peak;
        }
        return out;
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((value >> (8 * i)) & 0xFF);
    }
}

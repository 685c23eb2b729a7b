package device.protocol;

import java.util.List;

/**
 * One protocol frame, from the bytes between the markers: [command, lenLo, lenHi, payload...].
 */
public class Frame {
    public final Command command;
    public final byte[] payload;

    public Frame(List<Byte> bytes) {
        if (bytes == null || bytes.size() < 3) throw new IllegalArgumentException("frame too short");
        // The Byte unboxes sign-extended; fromCode masks it back to 0..255.
        command = Command.fromCode(bytes.get(0));
        // Little-endian length: lo 0x10, hi 0x01 give 272.
        int length = (bytes.get(1) & 0xFF) | ((bytes.get(2) & 0xFF) << 8);
        // Clamped to the bytes present, so an overlong declared length yields a shorter payload,
        // never an index error.
        payload = new byte[Math.min(length, bytes.size() - 3)];
        for (int i = 0; i < payload.length; i++) payload[i] = bytes.get(3 + i);
    }
}

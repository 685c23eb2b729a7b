package device.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Commands of the patch protocol, by their code in a frame's first byte. Host-to-patch codes are
 * below 0x80, patch-to-host codes from 0x80 on.
 */
public enum Command {
    KeepAlive(0x01),
    SWReset(0x02),
    RegisterHostKey(0x03),
    Write1ByteAddress(0x04),
    DataRequest(0x05),
    BP_OTA_Start(0x20),
    BP_OTA_Stop(0x21),
    ResponseTransferKey(0x83),
    ReadResponse(0x85),
    Composite(0x90),
    BP_OTA_RSP(0xA0);

    /**
     * Codes are unique, so each maps to exactly one constant; the static block fills it once all
     * constants exist.
     */
    public static final Map<Integer, Command> codeMap = new HashMap<>();

    static {
        for (Command c : Command.values()) codeMap.put(c.code, c);
    }

    public final int code;

    Command(int code) {
        this.code = code;
    }

    public static Command fromCode(int code) {
        // Masking maps a sign-extended byte back to its code, e.g. -96 to 0xA0; unknown codes give
        // null.
        return codeMap.get(code & 0xFF);
    }
}

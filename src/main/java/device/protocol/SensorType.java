/*
 * Enumerates sensor kinds with integer codes. The static block fills codeMap from values(), so
 * fromCode maps a code back to its constant and returns null for any unlisted code.
 */
package device.protocol;

import java.util.HashMap;
import java.util.Map;

public enum SensorType {
    ECG(0),
    PPG(1),
    BIA(2),
    GSR(3),
    EEG(4),
    SkinTemperature(0x10),
    Accelerometer(0x20),
    Gyroscope(0x21),

    None(0xff),

    ;

    public static Map<Integer, SensorType> codeMap = new HashMap<>();

    static {
        for(SensorType v : SensorType.values())
            codeMap.put(v.code, v);

    }

    public static SensorType fromCode(int code){
        return codeMap.get(code);
    }

    public final int code;

    SensorType(int code) {
        this.code = code;
    }
}

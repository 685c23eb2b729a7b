/*
 * Builds fixed directory paths under a mobiCARE folder on external storage, each ending in a slash
 * so file names can be appended directly. All are computed once, when the class is first loaded.
 */
package app.storage;

import android.os.Environment;

/*
	Storage paths on external storage
*/
public class StoragePaths {
    /**
     * Every path below repeats this prefix instead of deriving from rootDir, so moving the root
     * means editing each constant.
     */
    public static final String rootDir = Environment.getExternalStorageDirectory().getPath() + "/mobiCARE/";

    public static final String configDir = Environment.getExternalStorageDirectory().getPath() + "/mobiCARE/config/";
    public static final String ecgDir = Environment.getExternalStorageDirectory().getPath() + "/mobiCARE/ecg/";
    public static final String imuDir = Environment.getExternalStorageDirectory().getPath() + "/mobiCARE/imu/";
    public static final String heartRateDir = Environment.getExternalStorageDirectory().getPath() + "/mobiCARE/heartrate/";

    /**
     * Same layout as the directories above: root path plus one subfolder name and a trailing
     * slash.
     */
    public static final String edfDir = Environment.getExternalStorageDirectory().getPath() + "/mobiCARE/edf/";
    public static final String firmwareDir = Environment.getExternalStorageDirectory().getPath() + "/mobiCARE/fw/";
}

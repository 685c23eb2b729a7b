/*
 * Static helpers that read a numeric id from a device address and fixed-offset fields from
 * advertised system-info bytes, and write a string to a file, creating any missing parent
 * directories first. externalDir is computed once, when the class loads, from the external storage
 * root.
 */
package app.ble.patch;

import android.os.Environment;
import android.util.Log;

import app.storage.file.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Static helpers for patch devices
 */
public class PatchUtils {

    /** External storage root */
    public static final String externalDir = Environment.getExternalStorageDirectory().getPath() + "/";

    /**
     * Parses the address without ":" from its eighth character on as a hexadecimal number.
     */
    public static int parseDeviceId(String address) {
        // Stays 0 for a null address or a string that is not valid hex.
        int result = 0;

        if (address != null) {
            // Example: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", substring(7) leaves "DEEFF",
            // which parses to 913151. At least seven characters must remain after stripping, since
            // only NumberFormatException is caught.
            String hexAddress = address.replaceAll(":", "");
            hexAddress = hexAddress.substring(7);

            if (hexAddress != null) {
                try {
                    result = Integer.parseInt(hexAddress, 16);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            Logger.debug("c.f.b.r1.h", "deviceId [" + String.valueOf(result) + "]");
        }

        return result;
    }

    /**
     * Reads the big-endian value of bytes 25 and 26, or 0 if the data is too short.
     */
    public static int parsePacketId(byte[] sysInfo) {
        int packetId = 0;

        // The length must exceed 26 so that index 26 exists.
        if (sysInfo != null && sysInfo.length > 26) {
            // Masking drops sign extension: bytes 0x81 and 0x02 give 0x8100 + 0x02 = 33026.
            packetId = (sysInfo[25] << 8) & 0xFF00;
            packetId += (sysInfo[26]) & 0xFF;
        }

        return packetId;
    }

    /**
     * Reads the version from bytes 57 to 59, or 0 if the data is too short.
     */
    public static int parseVersion(byte[] sysInfo) {
        int majorVersion = 0;
        int minorVersion = 0;
        int patchVersion = 0;

        // The length must exceed 59 so that index 59 exists; shorter data packs to 0.
        if (sysInfo != null && sysInfo.length > 59) {
            majorVersion = sysInfo[57] & 0xFF;
            minorVersion = sysInfo[58] & 0xFF;
            patchVersion = sysInfo[59] & 0xFF;
        }

        // Each part takes one byte of the result: 1, 2, 3 pack to 0x010203 = 66051.
        return (majorVersion << 16) + (minorVersion << 8) + patchVersion;
    }

    public static final boolean fileExists(String filePath) {
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        return file.exists();
    }

    public static final String getImuDirectory() {
        StringBuilder sb = new StringBuilder();
        sb.append(externalDir);
        sb.append("mobiCARE/imu/");
        return sb.toString();
    }

    /**
     * Returns false for a null path, an empty message, a file that cannot be set up, or an
     * IOException, and true only after the write and close both succeed.
     */
    public static final boolean writeFile(String path, String message, boolean isAppend) {
        if (path == null) {
            Log.e("c.f.b.r1.h", "write(), path is null...");
            return false;
        }
        if (message == null || message.length() < 1) {
            Log.e("c.f.b.r1.h", "write(), message is null...");
            return false;
        }

        File file = null;

        // make folder
        boolean parentExist = PatchUtils.fileExists(path);
        if (!parentExist) {
            parentExist = PatchUtils.fileExists(path);
        }
        if (!parentExist) {
            // Walks the path one "/" at a time, creating each missing prefix: "/a/b/c.txt" skips
            // the root "/", makes "/a/" and "/a/b/", and stops at "c.txt", which has no slash and
            // so never becomes a directory.
            StringBuilder pathSb = new StringBuilder();
            String tmpPath = path;
            int idx = 0;
            while (null != tmpPath && tmpPath.length() > 0 && idx >= 0) {
                idx = tmpPath.indexOf("/");
                if (idx >= 0) {
                    String tmpDir = tmpPath.substring(0, idx + 1);
                    pathSb.append(tmpDir);
                    if (null == tmpDir || !tmpDir.equals("/")) {
                        if (!PatchUtils.fileExists(pathSb.toString())) {
                            boolean isSuc = PatchUtils.makeDirs(pathSb.toString());
                            // A failed mkdirs is only logged; the file steps below then fail and
                            // return false.
                            if (isSuc) {
                                Log.v("c.f.b.r1.h", "makeDirs(), make success [dirPath:" + pathSb.toString() + "]");
                            } else {
                                Log.e("c.f.b.r1.h", "makeDirs(), make fail... [dirPath:" + pathSb.toString() + "]");
                            }
                        }
                    }

                    tmpPath = tmpPath.substring(idx + 1, tmpPath.length());
                } else {
                    tmpPath = null;
                }
            }
        }

        File newFile = new File(path);
        // If createNewFile returns false the file is still used, and the writer then reports the
        // problem through IOException.
        if (!newFile.exists()) {
            try {
                boolean isSuc = newFile.createNewFile();
                if (!isSuc) {
                    Log.e("c.f.b.r1.h", "create fail... [" + newFile.getPath() + "]");
                }
                file = newFile;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("c.f.b.r1.h", "initWriteFile(), [path:" + path + "] IOException e :" + e.getMessage());
            }
        } else {
            file = newFile;
        }

        if (null == file) {
            Log.e("c.f.b.r1.h", "write(), init error... [path:" + path + "] [message:" + message + "]");
            return false;
        }

        boolean isSuc = false;
        try {
            BufferedWriter bufferedWriter = null;
            // isAppend true adds to the end; false truncates the existing content.
            FileWriter fileWriter = new FileWriter(file, isAppend);
            bufferedWriter = new BufferedWriter(fileWriter);
            try {
                bufferedWriter.write(message);
            } finally {
                // Closing flushes the buffer, and an IOException from close is caught below and
                // gives false.
                bufferedWriter.close();
            }
            isSuc = true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("c.f.b.r1.h", "write(), IOException e : " + e.getMessage());

        }

        return isSuc;
    }

    /**
     * Returns true when the path already exists; otherwise returns mkdirs' result, which also
     * creates missing parents.
     */
    private static final boolean makeDirs(String path) {
        File file = null;
        boolean isMakeSuc = false;
        file = new File(path);
        if (file.exists()) {
            isMakeSuc = true;
        } else {
            isMakeSuc = file.mkdirs();
        }

        return isMakeSuc;
    }

}

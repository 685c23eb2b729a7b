/*
 * Holds one IMU data record that Gson fills from JSON, each field bound by @SerializedName to the
 * key of the same name, with a toString that prints every field on its own bracketed line.
 */
package app.measure;

import com.google.gson.annotations.SerializedName;

/**
 * A model class of Device data info.
 */

public class ImuData {
    /**
     * Primitive long; with no imuId key Gson leaves it at 0, and deviceKind below likewise
     * defaults to 0.
     */
    @SerializedName("imuId")
    public long imuId;
    @SerializedName("measurementCode")
    public String measurementCode;
    @SerializedName("key")
    public String key;
    @SerializedName("md5sum")
    public String md5sum;
    @SerializedName("deviceKind")
    public int deviceKind;
    @SerializedName("gmtCode")
    public String gmtCode;
    /**
     * The four date-time fields are plain strings, so their format is whatever the JSON carries.
     */
    @SerializedName("startDateTime")
    public String startDateTime;
    @SerializedName("endDateTime")
    public String endDateTime;
    @SerializedName("uploadDateTime")
    public String uploadDateTime;
    @SerializedName("modifyDateTime")
    public String modifyDateTime;

    @Override
    public String toString() {
        // No newline follows the last line, so a dump ends with ] rather than a line break.
        StringBuilder builder = new StringBuilder();
        builder.append("[imuId:").append(imuId).append("]\n");
        builder.append("[measurementCode:").append(measurementCode).append("]\n");
        builder.append("[key:").append(key).append("]\n");
        builder.append("[md5sum:").append(md5sum).append("]\n");
        builder.append("[deviceKind:").append(deviceKind).append("]\n");
        builder.append("[gmtCode:").append(gmtCode).append("]\n");
        builder.append("[startDateTime:").append(startDateTime).append("]\n");
        builder.append("[endDateTime:").append(endDateTime).append("]\n");
        builder.append("[uploadDateTime:").append(uploadDateTime).append("]\n");
        builder.append("[modifyDateTime:").append(modifyDateTime).append("]");
        return builder.toString();
    }
}

/*
 * Holds one app log file record that Gson fills from JSON, each field bound by @SerializedName to
 * the key of the same name, and prints it back as a readable multi-line dump through toString.
 */
package app.measure;

import com.google.gson.annotations.SerializedName;

public class AppLogFile {

    /**
     * Primitive long, so a missing key leaves 0 rather than null; fileSize below behaves the same
     * way.
     */
    @SerializedName("appLogFileId")
    public long appLogFileId;
    @SerializedName("measurementCode")
    public String measurementCode;
    @SerializedName("md5sum")
    public String md5sum;
    /**
     * Kept as text, so any sorting on it compares strings, e.g. "10" comes before "9".
     */
    @SerializedName("sequenceNumber")
    public String sequenceNumber;
    @SerializedName("fileSize")
    public long fileSize;
    @SerializedName("gmtCode")
    public String gmtCode;
    @SerializedName("timezone")
    public String timezone;
    @SerializedName("uploadDateTime")
    public String uploadDateTime;
    @SerializedName("dateTime")
    public String dateTime;

    @Override
    public String toString() {
        // Each field becomes its own bracketed line ending in a newline, the last one included; a
        // null String prints as null, e.g. [md5sum:null].
        StringBuilder builder = new StringBuilder();
        builder.append("[appLogFileId:").append(appLogFileId).append("]\n");
        builder.append("[measurementCode:").append(measurementCode).append("]\n");
        builder.append("[md5sum:").append(md5sum).append("]\n");
        builder.append("[sequenceNumber:").append(sequenceNumber).append("]\n");
        builder.append("[fileSize:").append(fileSize).append("]\n");
        builder.append("[gmtCode:").append(gmtCode).append("]\n");
        builder.append("[timezone:").append(timezone).append("]\n");
        builder.append("[uploadDateTime:").append(uploadDateTime).append("]\n");
        builder.append("[dateTime:").append(dateTime).append("]\n");
        return builder.toString();
    }
}

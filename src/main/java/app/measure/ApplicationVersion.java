/*
 * Holds one application version record that Gson reads from JSON, each field bound to the key of
 * the same name, plus a toString that prints the fields as bracketed lines.
 */
package app.measure;

import com.google.gson.annotations.SerializedName;

public class ApplicationVersion {
    @SerializedName("applicationVersionId")
    public long applicationVersionId;
    /**
     * device and versionCode are boxed Integer, so an absent key leaves null instead of 0, unlike
     * the primitive id above.
     */
    @SerializedName("device")
    public Integer device;
    @SerializedName("versionName")
    public String versionName;
    @SerializedName("versionCode")
    public Integer versionCode;
    @SerializedName("key")
    public String key;
    @SerializedName("md5sum")
    public String md5sum;
    @SerializedName("uploadDateTime")
    public String uploadDateTime;
    @SerializedName("etc")
    public String etc;

    @Override
    public String toString() {
        // Every line, the last included, ends in a newline; null Integer or String fields print as
        // the text null.
        StringBuilder builder = new StringBuilder();
        builder.append("[applicationVersionId:").append(applicationVersionId).append("]\n");
        builder.append("[device:").append(device).append("]\n");
        builder.append("[versionName:").append(versionName).append("]\n");
        builder.append("[versionCode:").append(versionCode).append("]\n");
        builder.append("[key:").append(key).append("]\n");
        builder.append("[md5sum:").append(md5sum).append("]\n");
        builder.append("[uploadDateTime:").append(uploadDateTime).append("]\n");
        builder.append("[versionName:").append(versionName).append("]\n");
        builder.append("[etc:").append(etc).append("]\n");
        return builder.toString();
    }
}

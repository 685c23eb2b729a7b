/*
 * Holds one symptom record as Gson maps it from JSON keys of the same names, and prints it through
 * toString with one bracketed field per line.
 */
package app.measure;

import com.google.gson.annotations.SerializedName;

public class SymptomRecord {

    @SerializedName("symptomRecordId")
    public long symptomRecordId;
    @SerializedName("measurementCode")
    public String measurementCode;
    @SerializedName("deviceKind")
    public int deviceKind;
    @SerializedName("gmtCode")
    public String gmtCode;
    @SerializedName("startDateTime")
    public String startDateTime;
    @SerializedName("endDateTime")
    public String endDateTime;
    @SerializedName("uploadDateTime")
    public String uploadDateTime;
    @SerializedName("modifyDateTime")
    public String modifyDateTime;

    /**
     * An explicit no-argument constructor that leaves every field at its default: 0 for the
     * numbers and null for the strings.
     */
    public SymptomRecord() {
    }

    @Override
    public String toString() {
        // Lines are separated by newlines, with none after the final modifyDateTime line.
        StringBuilder builder = new StringBuilder();
        builder.append("[symptomRecordId:").append(symptomRecordId).append("]\n");
        builder.append("[measurementCode:").append(measurementCode).append("]\n");
        builder.append("[deviceKind:").append(deviceKind).append("]\n");
        builder.append("[gmtCode:").append(gmtCode).append("]\n");
        builder.append("[startDateTime:").append(startDateTime).append("]\n");
        builder.append("[endDateTime:").append(endDateTime).append("]\n");
        builder.append("[uploadDateTime:").append(uploadDateTime).append("]\n");
        builder.append("[modifyDateTime:").append(modifyDateTime).append("]");
        return builder.toString();
    }
}

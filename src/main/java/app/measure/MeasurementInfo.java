/*
 * Describes one measurement as Gson reads it from JSON: ids and codes for users, device,
 * organization, patient and disease, personal details, a status, a duration and several time
 * stamps. Each field binds to the JSON key of the same name. toString prints every field on its
 * own bracketed line, the personal ones such as name, birthday and phone number included.
 */
package app.measure;

import com.google.gson.annotations.SerializedName;

/**
 * A model class of Measurement info.
 */
public class MeasurementInfo {
    /**
     * All ids, measurementStatus and duration are primitives, so an absent key reads as 0, while
     * String fields read as null instead.
     */
    @SerializedName("measurementId")
    public long measurementId;
    @SerializedName("measurementCode")
    public String measurementCode;
    @SerializedName("requestUserId")
    public long requestUserId;
    @SerializedName("reviewerUserId")
    public long reviewerUserId;
    @SerializedName("deviceCode")
    public String deviceCode;
    @SerializedName("organizationId")
    public long organizationId;
    @SerializedName("patientCode")
    public String patientCode;
    @SerializedName("diseaseCode")
    public String diseaseCode;
    @SerializedName("firstName")
    public String firstName;
    @SerializedName("lastName")
    public String lastName;
    @SerializedName("birthday")
    public String birthday;
    @SerializedName("phoneNumber")
    public String phoneNumber;
    /**
     * The status is a raw int; nothing here maps it to named values or checks its range.
     */
    @SerializedName("measurementStatus")
    public int measurementStatus;
    @SerializedName("duration")
    public int duration;
    /**
     * gmtCode is kept as text next to the date-time strings, and neither is parsed or adjusted
     * here.
     */
    @SerializedName("gmtCode")
    public String gmtCode;
    @SerializedName("dateTime")
    public String dateTime;
    @SerializedName("startDateTime")
    public String startDateTime;
    @SerializedName("endDateTime")
    public String endDateTime;
    @SerializedName("modifyDateTime")
    public String modifyDateTime;
    @SerializedName("etc")
    public String etc;

    @Override
    public String toString() {
        // The dump writes firstName, lastName, birthday and phoneNumber out verbatim, so anything
        // that logs it records those values; lines are newline-separated with no trailing newline.
        StringBuilder builder = new StringBuilder();
        builder.append("[measurementId:").append(measurementId).append("]\n");
        builder.append("[measurementCode:").append(measurementCode).append("]\n");
        builder.append("[requestUserId:").append(requestUserId).append("]\n");
        builder.append("[reviewerUserId:").append(reviewerUserId).append("]\n");
        builder.append("[deviceCode:").append(deviceCode).append("]\n");
        builder.append("[organizationId:").append(organizationId).append("]\n");
        builder.append("[patientCode:").append(patientCode).append("]\n");
        builder.append("[diseaseCode:").append(diseaseCode).append("]\n");
        builder.append("[firstName:").append(firstName).append("]\n");
        builder.append("[lastName:").append(lastName).append("]\n");
        builder.append("[birthday:").append(birthday).append("]\n");
        builder.append("[phoneNumber:").append(phoneNumber).append("]\n");
        builder.append("[measurementStatus:").append(measurementStatus).append("]\n");
        builder.append("[duration:").append(duration).append("]\n");
        builder.append("[gmtCode:").append(gmtCode).append("]\n");
        builder.append("[dateTime:").append(dateTime).append("]\n");
        builder.append("[startDateTime:").append(startDateTime).append("]\n");
        builder.append("[endDateTime:").append(endDateTime).append("]\n");
        builder.append("[modifyDateTime:").append(modifyDateTime).append("]\n");
        builder.append("[etc:").append(etc).append("]");
        return builder.toString();
    }
}

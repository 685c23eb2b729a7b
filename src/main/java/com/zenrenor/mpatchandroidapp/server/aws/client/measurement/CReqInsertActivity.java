/*
 * Request body that adds activity names to the symptom record given by symptomRecordId, with the
 * activity's start and end times.
 */
package com.zenrenor.mpatchandroidapp.server.aws.client.measurement;

import com.google.gson.annotations.SerializedName;

import com.zenrenor.mpatchandroidapp.server.aws.client.CPacket;

import java.util.List;

public class CReqInsertActivity extends CPacket {

    @SerializedName("symptomRecordId")
    public long symptomRecordId;                     /* 증상 ID */

    @SerializedName("measurementCode")
    public String measurementCode;

    @SerializedName("activityList")
    public List<String> activityList;                     /* 활동  */

    @SerializedName("startDateTime")
    public String startDateTime;                     /* 활동 시작 시간  */

    @SerializedName("endDateTime")
    public String endDateTime;

    /**
     * Stores the list reference itself, so later changes to the caller's list appear in this
     * request. The time strings are passed through unchanged, so their format is whatever the
     * caller supplies.
     */
    public CReqInsertActivity( long symptomRecordId, String measurementCode, List<String> activityList, String startDateTime, String endDateTime ) {
        this.symptomRecordId = symptomRecordId;
        this.measurementCode = measurementCode;
        this.activityList = activityList;
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
    }
}

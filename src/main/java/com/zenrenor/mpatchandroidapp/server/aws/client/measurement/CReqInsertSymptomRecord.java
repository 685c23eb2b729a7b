/*
 * Request body that creates a symptom record for a measurement, carrying its symptom and activity
 * names and its time span in one request.
 */
package com.zenrenor.mpatchandroidapp.server.aws.client.measurement;

import com.google.gson.annotations.SerializedName;

import com.zenrenor.mpatchandroidapp.server.aws.client.CPacket;

import java.util.List;

public class CReqInsertSymptomRecord extends CPacket {

    @SerializedName("measurementCode")
    public String measurementCode;

    @SerializedName("symptomList")
    public List<String> symptomList;                     /* 증상 리스트 */

    @SerializedName("activityList")
    public List<String> activityList;                     /* 활동  */

    @SerializedName("startDateTime")
    public String startDateTime;                     /* 증상 시작 시간  */

    @SerializedName("endDateTime")
    public String endDateTime;                     /* 증상 종료 시간  */

    /**
     * Unlike CReqInsertSymptom and CReqInsertActivity, no symptomRecordId is taken, since the
     * record is named only by measurementCode. Both lists are stored by reference, and the time
     * strings are passed on in whatever format the caller uses.
     */
    public CReqInsertSymptomRecord( String measurementCode, List<String> symptomList, List<String> activityList, String startDateTime, String endDateTime ) {

        this.measurementCode = measurementCode;
        this.symptomList = symptomList;
        this.activityList = activityList;
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
    }
}

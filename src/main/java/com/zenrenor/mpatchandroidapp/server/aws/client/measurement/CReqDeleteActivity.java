/*
 * Request body naming the activities to delete, by the IDs in activityIdList, within one symptom
 * record of a measurement. There is no constructor, so callers set each field after creation; an
 * unset long stays 0.
 */
package com.zenrenor.mpatchandroidapp.server.aws.client.measurement;

import com.google.gson.annotations.SerializedName;

import com.zenrenor.mpatchandroidapp.server.aws.client.CPacket;

import java.util.List;

public class CReqDeleteActivity extends CPacket {

    @SerializedName("organizationId")
    public long organizationId;                     /* 병원 ID */

    @SerializedName("measurementCode")
    public String measurementCode;

    @SerializedName("symptomRecordId")
    public long symptomRecordId;                     /* 증상 ID */

    @SerializedName("activityIdList")
    public List<Long> activityIdList;

}

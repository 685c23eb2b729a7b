/*
 * Request body that deletes several symptom records of one measurement at once, listed in
 * symptomRecordIdList. Unlike the activity and symptom deletes, it has no single symptomRecordId
 * field.
 */
package com.zenrenor.mpatchandroidapp.server.aws.client.measurement;

import com.google.gson.annotations.SerializedName;

import com.zenrenor.mpatchandroidapp.server.aws.client.CPacket;

import java.util.List;

public class CReqDeleteSymptomRecord extends CPacket {

    @SerializedName("organizationId")
    public long organizationId;                     /* 병원 ID */

    @SerializedName("measurementCode")
    public String measurementCode;

    @SerializedName("symptomRecordIdList")
    public List<Long> symptomRecordIdList;                     /* 증상 ID */

}

/*
 * Request body naming the symptoms to delete, by the IDs in symptomIdList, within one symptom
 * record of a measurement. All fields are assigned by the caller; an unset organizationId or
 * symptomRecordId stays 0.
 */
package com.zenrenor.mpatchandroidapp.server.aws.client.measurement;

import com.google.gson.annotations.SerializedName;

import com.zenrenor.mpatchandroidapp.server.aws.client.CPacket;

import java.util.List;

public class CReqDeleteSymptom extends CPacket {

    @SerializedName("organizationId")
    public long organizationId;                     /* 병원 ID */

    @SerializedName("measurementCode")
    public String measurementCode;

    @SerializedName("symptomRecordId")
    public long symptomRecordId;                     /* 증상 ID */

    @SerializedName("symptomIdList")
    public List<Long> symptomIdList;                     /* 증상 ID */

}

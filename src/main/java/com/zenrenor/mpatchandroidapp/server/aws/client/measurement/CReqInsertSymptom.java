/*
 * Request body that adds symptom names to the symptom record given by symptomRecordId.
 */
package com.zenrenor.mpatchandroidapp.server.aws.client.measurement;

import com.google.gson.annotations.SerializedName;

import com.zenrenor.mpatchandroidapp.server.aws.client.CPacket;

import java.util.List;

public class CReqInsertSymptom extends CPacket {

    @SerializedName("symptomRecordId")
    public long symptomRecordId;                     /* 증상 ID */

    @SerializedName("measurementCode")
    public String measurementCode;

    @SerializedName("symptomList")
    public List<String> symptomList;                     /* 증상 리스트 */

    /**
     * Only stores the arguments, so the order of these assignments has no effect. The list is kept
     * by reference, not copied.
     */
    public CReqInsertSymptom( long symptomRecordId, String measurementCode, List<String> symptomList ) {
        this.symptomList = symptomList;
        this.symptomRecordId = symptomRecordId;
        this.measurementCode = measurementCode;
    }
}

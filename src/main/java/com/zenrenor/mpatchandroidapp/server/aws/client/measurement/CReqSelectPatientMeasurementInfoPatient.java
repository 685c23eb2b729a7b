/*
 * Request body asking for a patient's measurement info, by organization ID and measurement code.
 */
package com.zenrenor.mpatchandroidapp.server.aws.client.measurement;

import com.google.gson.annotations.SerializedName;

import com.zenrenor.mpatchandroidapp.server.aws.client.CPacket;

public class CReqSelectPatientMeasurementInfoPatient extends CPacket {

    @SerializedName("organizationId")
    public long organizationId;

    @SerializedName("measurementCode")
    public String measurementCode;

    /**
     * Takes organizationId first, which is the reverse of CReqSelectSymptomRecord's order.
     */
    public CReqSelectPatientMeasurementInfoPatient( long organizationId, String measurementCode ) {
        this.organizationId = organizationId;
        this.measurementCode = measurementCode;
    }
}

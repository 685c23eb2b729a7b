/*
 * Request body asking for the symptom records of one measurement within an organization.
 */
package com.zenrenor.mpatchandroidapp.server.aws.client.measurement;

import com.google.gson.annotations.SerializedName;

import com.zenrenor.mpatchandroidapp.server.aws.client.CPacket;

public class CReqSelectSymptomRecord extends CPacket {

    @SerializedName("measurementCode")
    public String measurementCode;

    @SerializedName("organizationId")
    public long organizationId;

    /**
     * Takes measurementCode first and organizationId second, which is the reverse of
     * CReqSelectPatientMeasurementInfoPatient.
     */
    public CReqSelectSymptomRecord( String measurementCode, long organizationId ) {
        this.measurementCode = measurementCode;
        this.organizationId = organizationId;
    }

}

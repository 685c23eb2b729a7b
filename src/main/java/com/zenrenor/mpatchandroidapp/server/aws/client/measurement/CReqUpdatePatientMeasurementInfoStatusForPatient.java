/*
 * Request body that sets the status of a patient's measurement, sending the new status code
 * together with a date-time string.
 */
package com.zenrenor.mpatchandroidapp.server.aws.client.measurement;

import com.google.gson.annotations.SerializedName;

import com.zenrenor.mpatchandroidapp.server.aws.client.CPacket;

public class CReqUpdatePatientMeasurementInfoStatusForPatient extends CPacket {

    @SerializedName("measurementCode")
    public String measurementCode;

    @SerializedName("measurementStatus")
    public int measurementStatus;

    @SerializedName("dateTime")
    public String dateTime;

    /**
     * measurementStatus is an int code that is passed on without a check here; dateTime is stored
     * as given, so the caller fixes its format.
     */
    public CReqUpdatePatientMeasurementInfoStatusForPatient( String measurementCode, int measurementStatus, String dateTime ) {
        this.measurementCode = measurementCode;
        this.measurementStatus = measurementStatus;
        this.dateTime = dateTime;
    }
}

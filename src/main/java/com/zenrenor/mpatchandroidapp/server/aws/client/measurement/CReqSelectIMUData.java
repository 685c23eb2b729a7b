/*
 * Request body asking for the IMU data of a measurement; it has the same three fields and
 * parameter order as CReqSelectECGData.
 */
package com.zenrenor.mpatchandroidapp.server.aws.client.measurement;

import com.google.gson.annotations.SerializedName;

import com.zenrenor.mpatchandroidapp.server.aws.client.CPacket;

public class CReqSelectIMUData extends CPacket {

    @SerializedName("requestUserId")
    public long requestUserId;

    @SerializedName("organizationId")
    public long organizationId;

    @SerializedName("measurementCode")
    public String measurementCode;

    /**
     * requestUserId and organizationId are both long, so a call with them swapped still compiles.
     */
    public CReqSelectIMUData( long requestUserId, long organizationId, String measurementCode ) {
        this.requestUserId = requestUserId;
        this.measurementCode = measurementCode;
        this.organizationId = organizationId;
    }
}

/*
 * Request body asking for the ECG data of a measurement, sent along with the requesting user's ID
 * and the organization ID.
 */
package com.zenrenor.mpatchandroidapp.server.aws.client.measurement;

import com.google.gson.annotations.SerializedName;

import com.zenrenor.mpatchandroidapp.server.aws.client.CPacket;

public class CReqSelectECGData extends CPacket {
    @SerializedName("requestUserId")
    public long requestUserId;

    @SerializedName("organizationId")
    public long organizationId;

    @SerializedName("measurementCode")
    public String measurementCode;

    /**
     * The first two parameters are both long, so passing them in swapped order compiles without
     * error. Assignment order here does not matter.
     */
    public CReqSelectECGData( long requestUserId, long organizationId, String measurementCode ) {
        this.requestUserId = requestUserId;
        this.measurementCode = measurementCode;
        this.organizationId = organizationId;
    }

}

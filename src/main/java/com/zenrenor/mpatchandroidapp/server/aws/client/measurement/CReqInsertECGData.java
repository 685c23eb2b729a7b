/*
 * Request body giving the start and end times of ECG data for a measurement; it has no
 * constructor, so both times stay null until the caller assigns them.
 */
package com.zenrenor.mpatchandroidapp.server.aws.client.measurement;

import com.google.gson.annotations.SerializedName;

import com.zenrenor.mpatchandroidapp.server.aws.client.CPacket;

public class CReqInsertECGData extends CPacket {
    @SerializedName("measurementCode")
    public String measurementCode;

    @SerializedName("startDateTime")
    public String startDateTime;

    @SerializedName("endDateTime")
    public String endDateTime;

}

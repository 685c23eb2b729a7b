/*
 * Request body asking for the app log file of one measurement, identified only by measurementCode.
 */
package com.zenrenor.mpatchandroidapp.server.aws.client.measurement;

import com.google.gson.annotations.SerializedName;

import com.zenrenor.mpatchandroidapp.server.aws.client.CPacket;

public class CReqSelectAppLogFile extends CPacket {

    @SerializedName("measurementCode")
    public String measurementCode;

    public CReqSelectAppLogFile( String measurementCode ) {
        this.measurementCode = measurementCode;
    }

}

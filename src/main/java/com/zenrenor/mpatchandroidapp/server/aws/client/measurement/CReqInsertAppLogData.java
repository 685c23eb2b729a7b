/*
 * Request body carrying one app log entry for a measurement: the method name, a log level and a
 * message, all set by the caller after creation.
 */
package com.zenrenor.mpatchandroidapp.server.aws.client.measurement;

import com.google.gson.annotations.SerializedName;

import com.zenrenor.mpatchandroidapp.server.aws.client.CPacket;

public class CReqInsertAppLogData extends CPacket {

    @SerializedName("measurementCode")
    public String measurementCode;

    @SerializedName("method")
    public String method;

    @SerializedName("logLevel")
    public String logLevel;

    @SerializedName("message")
    public String message;

}

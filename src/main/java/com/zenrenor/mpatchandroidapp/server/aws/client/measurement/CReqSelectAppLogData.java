/*
 * Request body asking for app log data of a measurement, using a dateTime and a count. There is no
 * constructor; count stays 0 unless set.
 */
package com.zenrenor.mpatchandroidapp.server.aws.client.measurement;

import com.google.gson.annotations.SerializedName;

import com.zenrenor.mpatchandroidapp.server.aws.client.CPacket;

public class CReqSelectAppLogData extends CPacket {

    @SerializedName("measurementCode")
    public String measurementCode;

    @SerializedName("dateTime")
    public String dateTime;

    @SerializedName("count")
    public int count;

}

/*
 * Request body asking for the latest application version; device is a boxed Integer, so it stays
 * null until set.
 */
package com.zenrenor.mpatchandroidapp.server.aws.client.measurement;

import com.google.gson.annotations.SerializedName;

import com.zenrenor.mpatchandroidapp.server.aws.client.CPacket;

public class CReqSelectLastApplicationVersion extends CPacket {

    @SerializedName("device")
    public Integer device;

}

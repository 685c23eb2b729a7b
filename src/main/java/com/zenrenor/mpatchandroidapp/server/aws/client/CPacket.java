/*
 * Base body for every server request, serialized by Gson under the @SerializedName keys; the
 * constructor fills all five fields with the client's current date, time zone and clock, so no
 * caller sets them.
 */
package com.zenrenor.mpatchandroidapp.server.aws.client;

import com.google.gson.annotations.SerializedName;
import app.util.DateUtils;

import java.util.TimeZone;

public class CPacket {

    @SerializedName("requestDateTime")
    public String requestDateTime;

    @SerializedName("gmtCode")
    public String gmtCode;

    @SerializedName("systemTime")
    public long systemTime;

    @SerializedName("deviceKind")
    public int deviceKind;

    @SerializedName("timezone")
    public String timezone;

    /**
     * Each subclass constructor calls this implicitly through super(), so the times are taken when
     * the object is created; a request built early and sent later keeps the earlier time.
     */
    public CPacket() {
        this.requestDateTime = DateUtils.getCurrentDateTime();
        this.gmtCode = DateUtils.getGMTTimeZone();
        this.systemTime = System.currentTimeMillis();
        // Fixed at 2 for every packet; no subclass here changes it.
        this.deviceKind = 2;
        this.timezone = TimeZone.getDefault().getID();
    }

}

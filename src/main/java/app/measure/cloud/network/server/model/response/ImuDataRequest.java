/*
 * Carries BaseResponse's result and error fields plus one ImuData object read from the imuData
 * key.
 */
package app.measure.cloud.network.server.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.measure.BaseResponse;
import app.measure.ImuData;

public class ImuDataRequest extends BaseResponse {
    @SerializedName("imuData")
    @Expose
    public ImuData imuData;
}

/*
 * Pairs BaseResponse's result and error fields with one MeasurementInfo under the measurementInfo
 * key, the same JSON shape as MeasurementInfoRequest.
 */
package app.measure.cloud.network.server.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.measure.BaseResponse;
import app.measure.MeasurementInfo;

public class MeasurementInfoHolder extends BaseResponse {
    @SerializedName("measurementInfo")
    @Expose
    public MeasurementInfo measurementInfo;
}

/*
 * Reads a MeasurementInfo from the measurementInfo key beside BaseResponse's result and error
 * fields, matching the shape of MeasurementInfoHolder.
 */
package app.measure.cloud.network.server.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.measure.BaseResponse;
import app.measure.MeasurementInfo;

public class MeasurementInfoRequest extends BaseResponse {
    @SerializedName("measurementInfo")
    @Expose
    public MeasurementInfo measurementInfo;
}

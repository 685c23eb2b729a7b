/*
 * Carries BaseResponse's result and error fields with an ImuData list from imuDataList, left null
 * if that key is missing.
 */
package app.measure.cloud.network.server.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.measure.BaseResponse;
import app.measure.ImuData;

public class ImuDataListRequest extends BaseResponse {
    @SerializedName("imuDataList")
    @Expose
    public List<ImuData> imuDataList;
}

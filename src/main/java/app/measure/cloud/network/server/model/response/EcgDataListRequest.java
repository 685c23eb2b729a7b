/*
 * Carries BaseResponse's result and error fields plus the EcgData list under ecgDataList; an empty
 * JSON array gives an empty list.
 */
package app.measure.cloud.network.server.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.measure.BaseResponse;
import app.measure.EcgData;

public class EcgDataListRequest extends BaseResponse {
    @SerializedName("ecgDataList")
    @Expose
    public List<EcgData> ecgDataList;
}

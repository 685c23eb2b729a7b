/*
 * Carries BaseResponse's result and error fields plus one EcgData object read from the ecgData
 * key.
 */
package app.measure.cloud.network.server.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.measure.BaseResponse;
import app.measure.EcgData;

public class EcgDataRequest extends BaseResponse {
    @SerializedName("ecgData")
    @Expose
    public EcgData ecgData;
}

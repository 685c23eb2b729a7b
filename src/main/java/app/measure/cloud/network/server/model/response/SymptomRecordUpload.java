/*
 * Also holds one SymptomRecord under the symptomRecord key with BaseResponse's result and error
 * fields, identical in shape to SymptomRecordResponse.
 */
package app.measure.cloud.network.server.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.measure.BaseResponse;
import app.measure.SymptomRecord;

public class SymptomRecordUpload extends BaseResponse {
    @SerializedName("symptomRecord")
    @Expose
    public SymptomRecord symptomRecord;
}

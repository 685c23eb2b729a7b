/*
 * Pairs BaseResponse's result and error fields with one SymptomRecord read from the symptomRecord
 * key of the JSON.
 */
package app.measure.cloud.network.server.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.measure.BaseResponse;
import app.measure.SymptomRecord;

public class SymptomRecordRequest extends BaseResponse {
    @SerializedName("symptomRecord")
    @Expose
    public SymptomRecord symptomRecord;
}

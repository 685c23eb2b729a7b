/*
 * Carries BaseResponse's result and error fields with a SymptomRecord list under
 * symptomRecordList; a missing key leaves it null and an empty array leaves it empty.
 */
package app.measure.cloud.network.server.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.measure.BaseResponse;
import app.measure.SymptomRecord;

public class SymptomRecordListRequest extends BaseResponse {
    @SerializedName("symptomRecordList")
    @Expose
    public List<SymptomRecord> symptomRecordList;
}

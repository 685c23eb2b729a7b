/*
 * Pairs the inherited success and errorCode, read from the result and error keys, with an
 * AppLogFile list from appLogFileList, left null if absent.
 */
package app.measure.cloud.network.server.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.measure.AppLogFile;
import app.measure.BaseResponse;

public class AppLogFileListRequest extends BaseResponse {
    @SerializedName("appLogFileList")
    @Expose
    public List<AppLogFile> appLogFileList;
}

/*
 * Adds to BaseResponse's result and error fields a single AppLogFile read from the JSON key
 * appLogFile.
 */
package app.measure.cloud.network.server.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.measure.AppLogFile;
import app.measure.BaseResponse;

public class AppLogFileRequest extends BaseResponse {
    @SerializedName("appLogFile")
    @Expose
    public AppLogFile appLogFile;
}

package app.measure;

import com.google.gson.annotations.SerializedName;

/**
 * A model class contains general info needed for response.
 */
public class BaseResponse {
    /**
     * The JSON key is "result", not "success"; renaming the annotation breaks parsing.
     */
    @SerializedName("result")
    public boolean success;
    /**
     * A missing "error" key leaves this at 0.
     */
    @SerializedName("error")
    public int errorCode;
}

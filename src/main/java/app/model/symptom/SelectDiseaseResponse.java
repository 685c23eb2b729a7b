/*
 * Fills a RecordBuffer from a JSON object by copying the symptom and activity string lists and the
 * start and end date-time strings, taking each field only when its key holds a value.
 */
package app.model.symptom;

import app.db.model.RecordBuffer;
import app.storage.file.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 증상/행위에 대한 정보
 */
public class SelectDiseaseResponse {
    public RecordBuffer result = new RecordBuffer();

    private final static String TAG = "SelectDiseaseResponse";

    public SelectDiseaseResponse(JSONObject obj) {
        // A null object leaves result as the empty buffer created when the field is initialized.
        if (null == obj) {
            Logger.error(TAG, "JResSelectDisease(), obj is null...");
            return;
        }

        // isNull is true for an absent key as well as for an explicit JSON null, so either case
        // skips that field.
        try {
            // Symptom List
            if (!obj.isNull("symptomList")) {
                for(int i = 0 ; i < obj.getJSONArray("symptomList").length(); ++i)
                    this.result.addSymptom(obj.getJSONArray("symptomList").getString(i));
            }

            // Activity List
            if (!obj.isNull("activityList")) {
                for(int i = 0 ; i < obj.getJSONArray("activityList").length(); ++i)
                    this.result.addActivity(obj.getJSONArray("activityList").getString(i));
            }

            if (!obj.isNull("startDateTime")) {
                this.result.startDateTime = obj.getString("startDateTime");
            }

            if (!obj.isNull("endDateTime")) {
                this.result.endDateTime = obj.getString("endDateTime");
            }
        } catch (JSONException e) {
            // A failure partway through keeps whatever was added before it, and every field after
            // it stays unset.
            Logger.error(TAG, "JSONException =>" + e.toString());
        }
    }
}

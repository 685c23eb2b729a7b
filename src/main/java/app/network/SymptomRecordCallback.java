/*
 * Turns the outcome of a symptom-record list call into listener events tagged 18, delivering the
 * list to onResult when the reply has one.
 */
package app.network;

import app.measure.cloud.network.server.model.response.SymptomRecordListRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SymptomRecordCallback implements Callback<SymptomRecordListRequest> {
    public final ServerApiInterface owner;

    public SymptomRecordCallback(final ServerApiInterface parent) {
        this.owner = parent;
    }

    @Override
    public void onResponse(Call<SymptomRecordListRequest> call, Response<SymptomRecordListRequest> response) {
        if(response.isSuccessful()) {
            SymptomRecordListRequest result = response.body();
            // Unlike EcgCallback, a successful reply without a list reports the fixed code 515
            // rather than a code taken from the body.
            if(result.symptomRecordList == null) {
                if(null != owner.listener)
                    owner.listener.onProgress(18, 515);
            } else {
                if(null != owner.listener)
                    owner.listener.onResult(18, result.symptomRecordList);
            }
        } else {
            // Non-success statuses report 516, and transport failures in onFailure report 514
            // after cancelling the call; a null listener drops the outcome.
            if(null != owner.listener)
                owner.listener.onProgress(18, 516);
        }
    }

    @Override
    public void onFailure(Call<SymptomRecordListRequest> call, Throwable t) {
        call.cancel();
        if(null != owner.listener)
            owner.listener.onProgress(18, 514);
    }

}

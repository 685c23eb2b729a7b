/*
 * Receives the response to a symptom record upload and reports it under code 7 through the
 * listener of the given ServerApiInterface, read when the response arrives. A non-null
 * symptomRecord goes to onResult, and a null one goes to onProgress as 515. An HTTP error status
 * is reported as 516 and a transport failure as 514.
 */
package app.network;

import app.measure.cloud.network.server.model.response.SymptomRecordUpload;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SymptomCallback implements Callback<SymptomRecordUpload> {
    public final ServerApiInterface api;

    public SymptomCallback(ServerApiInterface api){
        this.api = api;
    }

    @Override
    public void onResponse(Call<SymptomRecordUpload> call, Response<SymptomRecordUpload> response) {
        if(response.isSuccessful()) {
            SymptomRecordUpload body = response.body();
            if(body.symptomRecord == null){
                if(api.listener != null) api.listener.onProgress(7 ,515);
            }else{
                if(api.listener != null) api.listener.onResult(7 , body.symptomRecord);
            }
        }
        else
        {
            if(api.listener != null) api.listener.onProgress(7 ,516);
        }
    }
    @Override
    public void onFailure(Call<SymptomRecordUpload> call, Throwable t) {
        call.cancel();
        if(api.listener != null) api.listener.onProgress(7 ,514);
    }
}

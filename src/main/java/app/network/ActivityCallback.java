package app.network;

import app.measure.cloud.network.server.model.response.SymptomRecordRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback for activity record uploads under code 8. It uses the same 515, 516 and 514 values as
 * ServerApiInterface and reads listener at the moment the response arrives.
 */
public class ActivityCallback implements Callback<SymptomRecordRequest> {
    public final ServerApiInterface api;

    public ActivityCallback(ServerApiInterface api){
        this.api = api;
    }

    @Override
    public void onResponse(Call<SymptomRecordRequest> call, Response<SymptomRecordRequest> response) {
        if(response.isSuccessful()) {
            SymptomRecordRequest body = response.body();
            // A successful reply without a record is reported as progress 515. Only a present
            // record reaches onResult.
            if(body.symptomRecord == null){
                if(api.listener != null) api.listener.onProgress(8 ,515);
            }else{
                if(api.listener != null) api.listener.onResult(8 , body.symptomRecord);
            }
        }
        else
        {
            // Every non-success HTTP status is reported as 516, whatever its code.
            if(api.listener != null) api.listener.onProgress(8 ,516);
        }
    }

    @Override
    public void onFailure(Call<SymptomRecordRequest> call, Throwable t) {
        call.cancel();
        // Transport failure: no HTTP reply arrived.
        if(api.listener != null) api.listener.onProgress(8 ,514);
    }
}

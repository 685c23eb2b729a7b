/*
 * Receives the response to an app log file upload and reports it under code 32. It goes through
 * the listener of the ServerApiInterface passed in, and that listener is read when the response
 * arrives.
 */
package app.network;

import app.measure.cloud.network.server.model.response.AppLogFileRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppLogCallback implements Callback<AppLogFileRequest> {

    public final ServerApiInterface api;

    public AppLogCallback(ServerApiInterface api){
        this.api = api;
    }

    @Override
    public void onResponse(Call<AppLogFileRequest> call, Response<AppLogFileRequest> response) {

        if(response.isSuccessful()){
            AppLogFileRequest body = response.body();
            // Unlike the other callbacks, a successful response without appLogFile goes to
            // onResult with the body's errorCode instead of to progress 515.
            if(body.appLogFile == null){
                if(api.listener != null) api.listener.onResult(32, body.errorCode);
            }else{
                if(api.listener != null) api.listener.onResult(32, body.appLogFile);
            }
        }else{
            if(api.listener != null) api.listener.onProgress(32 ,516);
        }
    }

    @Override
    public void onFailure(Call<AppLogFileRequest> call, Throwable t) {
        call.cancel();
        if(api.listener != null) api.listener.onProgress(32 ,514);

    }

}

package app.network;

import app.measure.cloud.network.server.model.response.AppLogFileRequest;

import h.x;

/**
 * Callback for app log file uploads under code 32. It reports through the listener of the api it
 * was given.
 */
public class StatusCallback implements h.d_2<AppLogFileRequest> {

    public final ServerApiInterface api;

    public StatusCallback(ServerApiInterface api){
        this.api = api;
    }

    @Override
    public void a(h.b_2<AppLogFileRequest> call, x<AppLogFileRequest> response) {

        if(response.a()){
            AppLogFileRequest body = response.b;
            // Unlike the other callbacks, a missing payload is passed to onResult with
            // body.errorCode instead of being reported as 515.
            if(body.appLogFile == null){
                if(api.listener != null) api.listener.onResult(32, body.errorCode);
            }else{
                if(api.listener != null) api.listener.onResult(32, body.appLogFile);
            }
        }else{
            // 516 means a non-success HTTP status, and 514 below means a transport failure.
            if(api.listener != null) api.listener.onProgress(32 ,516);
        }
    }

    @Override
    public void a(h.b_2<AppLogFileRequest> call, Throwable t) {
        call.cancel();
        if(api.listener != null) api.listener.onProgress(32 ,514);

    }

}

/*
 * Turns the outcome of an ECG data call into listener events tagged 4, sending a reply that holds
 * ECG data to onResult and every other outcome to onProgress with a code.
 */
package app.network;

import app.measure.cloud.network.server.model.response.EcgDataRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EcgCallback implements Callback<EcgDataRequest> {
    public final ServerApiInterface owner;

    public EcgCallback(final ServerApiInterface parent) {
        this.owner = parent;
    }

    @Override
    public void onResponse(Call<EcgDataRequest> call, Response<EcgDataRequest> response) {
        if(response.isSuccessful()) {
            EcgDataRequest result = response.body();

            // A successful reply without ECG data passes on the errorCode from the reply body.
            if(result.ecgData == null) {
                if(null != owner.listener)
                    owner.listener.onProgress(4, result.errorCode);
            } else {
                if(null != owner.listener)
                    owner.listener.onResult(4, result.ecgData);
            }
        } else {
            // Non-success HTTP statuses report the fixed code 516 and transport failures report
            // 514; with no listener set, the outcome is dropped.
            if(null != owner.listener)
                owner.listener.onProgress(4, 516);
        }
    }

    @Override
    public void onFailure(Call<EcgDataRequest> call, Throwable t) {
        call.cancel();
        if(null != owner.listener)
            owner.listener.onProgress(4, 514);
    }

}

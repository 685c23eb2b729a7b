package app.network;

import app.measure.cloud.network.server.model.response.EcgDataRequest;

import h.x;

public class EcgCallback implements h.d_2<EcgDataRequest> {
    public final ServerApiInterface owner;

    public EcgCallback(final ServerApiInterface parent) {
        this.owner = parent;
    }

    @Override
    public void a(h.b_2<EcgDataRequest> call, x<EcgDataRequest> response) {
        if(response.a()) {
            EcgDataRequest result = response.b;

            // On a missing ecgData, the server's own error code is passed through rather than a
            // fixed code.
            if(result.ecgData == null) {
                if(null != owner.listener)
                    owner.listener.onProgress(4, result.errorCode);
            } else {
                if(null != owner.listener)
                    owner.listener.onResult(4, result.ecgData);
            }
        } else {
            // 516 is a non-success HTTP response and 514 is a transport failure. Both are reported
            // under request id 4.
            if(null != owner.listener)
                owner.listener.onProgress(4, 516);
        }
    }

    @Override
    public void a(h.b_2<EcgDataRequest> call, Throwable t) {
        call.cancel();
        if(null != owner.listener)
            owner.listener.onProgress(4, 514);
    }

}

package app.network;

import app.measure.cloud.network.server.model.response.SymptomRecordListRequest;

import h.x;

public class SymptomRecordCallback implements h.d_2<SymptomRecordListRequest> {
    public final ServerApiInterface owner;

    public SymptomRecordCallback(final ServerApiInterface parent) {
        this.owner = parent;
    }

    @Override
    public void a(h.b_2<SymptomRecordListRequest> call, x<SymptomRecordListRequest> response) {
        // Code 515 means success with no list, 516 means a non-success response, and 514 means
        // transport failure. All are reported under request id 18.
        if(response.a()) {
            SymptomRecordListRequest result = response.b;
            // The success path assumes a non-null body. An empty body would throw here.
            if(result.symptomRecordList == null) {
                if(null != owner.listener)
                    owner.listener.onProgress(18, 515);
            } else {
                if(null != owner.listener)
                    owner.listener.onResult(18, result.symptomRecordList);
            }
        } else {
            if(null != owner.listener)
                owner.listener.onProgress(18, 516);
        }
    }

    @Override
    public void a(h.b_2<SymptomRecordListRequest> call, Throwable t) {
        // The call is cancelled before reporting, so it is not reused.
        call.cancel();
        if(null != owner.listener)
            owner.listener.onProgress(18, 514);
    }

}

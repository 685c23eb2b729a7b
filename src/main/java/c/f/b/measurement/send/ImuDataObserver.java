/*
 * Second step of the pre-upload check chain. onNext removes the IMU files the server lists and
 * sets imuListReceived only on a success reply with error code 0. onComplete then resets
 * ecgListReceived and requests the ECG data list, whose reply goes to EcgDataObserver. Without a
 * valid reply it shows the network warning dialog and the chain stops there. onError shows the
 * same dialog, and under the RxJava contract onComplete does not follow it, so only one dialog
 * appears.
 */
package c.f.b.measurement.send;

import app.network.ApiClient;
import app.measure.cloud.network.server.model.response.ImuDataListRequest;

import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.measurementsendview.MeasurementDataSendingView;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectECGData;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Second step: takes the IMU reply, then requests ECG data through EcgDataObserver.
 */
public class ImuDataObserver implements Observer {

    public final MeasurementDataSendingView measurementView;

    public ImuDataObserver(MeasurementDataSendingView instance) {
        this.measurementView = instance;
    }

    @Override
    public void onSubscribe(Disposable disposable) {}

    @Override
    public void onNext(Object value) {
        ImuDataListRequest request = (ImuDataListRequest)value;
        if(request.success) {
            switch(request.errorCode) {
                case 0:
                    // Removal is skipped for a null or empty list, but the flag below is still
                    // set, so the chain goes on.
                    if(request.imuDataList != null && !request.imuDataList.isEmpty()) {
                        measurementView.removeUploadedImuFiles(request.imuDataList);
                    }
                    measurementView.imuListReceived = true;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * onError ends the stream without onComplete, so the next request is never sent.
     */
    @Override
    public void onError(Throwable throwable) {
        measurementView.showDialog(measurementView.getResources().getString(R.string.check_network_warning));
    }

    @Override
    public void onComplete() {

        if(measurementView.imuListReceived) {
            // Cleared before the request so that EcgDataObserver's check reflects only this new
            // reply.
            measurementView.ecgListReceived = false;
            // The ECG request carries the view's current upload position and total together with
            // the measurement code.
            CReqSelectECGData data = new CReqSelectECGData(measurementView.uploadCur, measurementView.uploadTotal, measurementView.measurementCode);

            // Same scheduling as the other steps: network work on io, and the reply delivered on
            // the main thread for the view.
            new ApiClient(null, true).api.selectEcgData(data).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new EcgDataObserver(measurementView));
        }
        else {
            measurementView.showDialog(measurementView.getResources().getString(R.string.check_network_warning));
        }
    }

}

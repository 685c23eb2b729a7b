/*
 * Third step of the pre-upload check chain, after ImuDataObserver. onNext removes the ECG files
 * the server lists and sets ecgListReceived only on a success reply with error code 0. onComplete
 * then resets appLogListReceived and sends the app log file request, whose reply goes to
 * AppLogObserver. Without a valid reply it shows the network warning dialog and the chain stops.
 * onError shows the same dialog, and onComplete does not follow it.
 */
package c.f.b.measurement.send;

import app.network.ApiClient;
import app.measure.cloud.network.server.model.response.EcgDataListRequest;

import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.measurementsendview.MeasurementDataSendingView;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectAppLogFile;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class EcgDataObserver implements Observer {

    public final MeasurementDataSendingView measurementView;

    public EcgDataObserver(MeasurementDataSendingView instance) {
        this.measurementView = instance;
    }

    @Override
    public void onSubscribe(Disposable disposable) {}

    @Override
    public void onNext(Object value) {
        EcgDataListRequest request = (EcgDataListRequest)value;
        if(request.success) {
            switch(request.errorCode) {
                case 0:
                    if(request.ecgDataList != null && !request.ecgDataList.isEmpty()) {
                        measurementView.removeUploadedEcgFiles(request.ecgDataList);
                    }
                    // Set only for error code 0; any other code leaves the flag false, so
                    // onComplete shows the warning.
                    measurementView.ecgListReceived = true;
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onError(Throwable throwable) {
        measurementView.showDialog(measurementView.getResources().getString(R.string.check_network_warning));
    }

    @Override
    public void onComplete() {

        if(measurementView.ecgListReceived) {
            // Resetting before the request means only the coming reply can set the flag that
            // AppLogObserver checks.
            measurementView.appLogListReceived = false;
            CReqSelectAppLogFile appLogFile = new CReqSelectAppLogFile(measurementView.measurementCode);

            // The request runs on the io scheduler and its reply comes back on the main thread, so
            // the observers may touch the view directly.
            new ApiClient(null, true).api.selectAppLogFile(appLogFile).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new AppLogObserver(measurementView));
        }
        else {
            measurementView.showDialog(measurementView.getResources().getString(R.string.check_network_warning));
        }
    }

}

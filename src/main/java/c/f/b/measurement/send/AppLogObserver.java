/*
 * Last step of the pre-upload check chain, run after EcgDataObserver. onNext removes the app log
 * files the server lists and sets appLogListReceived only on a success reply with error code 0.
 * onComplete then starts the data upload if that flag was set, and shows the network warning
 * dialog otherwise. onError shows the same dialog. Under the RxJava contract onComplete never
 * follows onError, so each request shows at most one dialog.
 */
package c.f.b.measurement.send;

import app.measure.cloud.network.server.model.response.AppLogFileListRequest;

import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.measurementsendview.MeasurementDataSendingView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class AppLogObserver implements Observer {

    public final MeasurementDataSendingView measurementView;

    public AppLogObserver(MeasurementDataSendingView instance) {
        this.measurementView = instance;
    }

    @Override
    public void onSubscribe(Disposable disposable) {}

    @Override
    public void onNext(Object value) {
        // The cast expects the selectAppLogFile reply type; any other value would throw
        // ClassCastException.
        AppLogFileListRequest request = (AppLogFileListRequest)value;
        if(request.success) {
            switch(request.errorCode) {
                case 0:
                    if(request.appLogFileList != null && !request.appLogFileList.isEmpty()) {
                        measurementView.removeUploadedLogFiles(request.appLogFileList);
                    }
                    // The flag is set even for an empty list, since an empty reply still counts as
                    // a valid answer.
                    measurementView.appLogListReceived = true;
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

        // EcgDataObserver sets this flag to false before the request, so a true value left from an
        // earlier run cannot start the upload.
        if(measurementView.appLogListReceived) {
            measurementView.startDataUpload();
        }
        else {
            measurementView.showDialog(measurementView.getResources().getString(R.string.check_network_warning));
        }
    }

}

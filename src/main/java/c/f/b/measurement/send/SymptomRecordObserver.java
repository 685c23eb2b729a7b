/*
 * Handles the symptom record reply of the upload flow. Once that reply completes with a usable
 * answer, it requests IMU data with the view's upload counters and hands the IMU reply to
 * ImuDataObserver.
 */
package c.f.b.measurement.send;

import app.network.ApiClient;
import app.measure.cloud.network.server.model.response.SymptomRecordListRequest;

import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.measurementsendview.MeasurementDataSendingView;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectIMUData;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * First step of the download chain: symptom records, then IMU through ImuDataObserver.
 */
public class SymptomRecordObserver implements Observer {

    public final MeasurementDataSendingView measurementView;

    public SymptomRecordObserver(MeasurementDataSendingView instance) {
        this.measurementView = instance;
    }

    @Override
    public void onSubscribe(Disposable disposable) {}

    @Override
    public void onNext(Object value) {
        SymptomRecordListRequest request = (SymptomRecordListRequest)value;
        // Only a successful reply with error code 0 counts; any other code, or a failed reply,
        // leaves symptomListReceived as it was.
        if(request.success) {
            switch(request.errorCode) {
                case 0:
                    // Record files are deleted only for a non-empty list, but an empty list still
                    // counts as received.
                    if(request.symptomRecordList != null && !request.symptomRecordList.isEmpty()) {
                        measurementView.deleteRecordFiles(request.symptomRecordList);
                    }
                    measurementView.symptomListReceived = true;
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onError(Throwable throwable) {
        // RxJava does not call onComplete after onError, so this warning is shown once per failed
        // request.
        measurementView.showDialog(measurementView.getResources().getString(R.string.check_network_warning));
    }

    @Override
    public void onComplete() {

        // Runs after the reply, and the flag set in onNext chooses between the IMU request and the
        // warning.
        if(measurementView.symptomListReceived) {
            measurementView.imuListReceived = false;
            CReqSelectIMUData data = new CReqSelectIMUData(measurementView.uploadCur, measurementView.uploadTotal, measurementView.measurementCode);

            // The request runs on the io scheduler, and ImuDataObserver receives its result on the
            // main thread, where it can touch the view.
            new ApiClient(null, true).api.selectImuData(data).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ImuDataObserver(measurementView));
        }
        else {
            measurementView.showDialog(measurementView.getResources().getString(R.string.check_network_warning));
        }
    }

}

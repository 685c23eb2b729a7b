package c.f.b.measurement.send;

import com.github.guilhe.circularprogressview.CircularProgressView;
import com.zenrenor.mpatchandroidapp.measurementsendview.MeasurementDataSendingView;

/**
 * Holds the sending view for progress callbacks; it declares no methods of its own.
 */
public class SendProgressListener implements CircularProgressView.OnProgressChangeAnimationCallback {

    public final MeasurementDataSendingView measurementView;

    public SendProgressListener(MeasurementDataSendingView instance) {
        this.measurementView = instance;
    }
}

/*
 * Watches the upload progress bar's animation and opens the finish screen once the bar reaches
 * 100.
 */
package c.f.b.measurement.send;

import com.github.guilhe.circularprogressview.CircularProgressView;
import com.zenrenor.mpatchandroidapp.measurementsendview.MeasurementDataSendingView;

/**
 * Progress of the upload: when the bar reaches 100 the finish screen opens.
 */
public class SendProgressListener implements CircularProgressView.OnProgressChangeAnimationCallback {

    public final MeasurementDataSendingView measurementView;

    public SendProgressListener(MeasurementDataSendingView instance) {
        this.measurementView = instance;
    }

    @Override
    public void onProgressChanged(float progress) {
    }

    @Override
    public void onAnimationFinished(float progress) {
        // Only the end of an animation counts, e.g. ending at 60 does nothing and ending at 100
        // opens the finish view; onProgressChanged does nothing.
        if (progress >= 100) {
            measurementView.openFinishView();
        }
    }
}

/*
 * Handles replies about the measurement status on the finish wait screen and drives it toward
 * sending the data. Every reply is moved onto the UI thread before it touches the view. For result
 * type 1, status 1 leads to a status update request, and status 2 starts sending the data. For
 * result type 3, only status 2 starts sending. onProgress clears the view's patientInfoUpdating
 * flag and, for code 514, shows the network warning.
 */
package c.f.b.measurement.send;

import app.file.FileManager;
import app.storage.file.FileUtils;
import app.storage.file.Logger;
import app.measure.MeasurementInfo;
import app.measure.ResultCallback;

import com.zenrenor.mpatchandroidapp.measurementsendview.MeasurementFinishWaitView;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqUpdatePatientMeasurementInfoStatusForPatient;

public class MeasurementFinishListener implements ResultCallback {

    public final MeasurementFinishWaitView measurementView;

    public MeasurementFinishListener(MeasurementFinishWaitView instance) {
        this.measurementView = instance;
    }

    @Override
    public void onResult(final int resultType, final Object result) {
        // Both callbacks post to the UI thread, because they write view fields and may open
        // dialogs.
        measurementView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (resultType) {
                    case 1:
                        // The cast result is stored before the null check, so a null result also
                        // clears the view's previous status.
                        measurementView.measurementStatus = (MeasurementInfo)result;
                        if(measurementView.measurementStatus != null) {
                            if(measurementView.measurementStatus.measurementStatus == 1) {
                                String endTime = null;
                                // Code and end time are read from their stored files; without a
                                // stored code, no update request is sent.
                                String code = FileManager.getInstance(measurementView.context).getFile(FileUtils.getMeasurementCodePath(measurementView.context));
                                endTime = FileManager.getInstance(measurementView.context).getFile(FileUtils.getEndTimePath(measurementView.context));
                                Logger.error("MeasurementFinishWaitView", "endTime[" + endTime + "]");

                                if(code != null && !code.isEmpty()) {
                                    // Requests the status change to 2 with the stored end time;
                                    // the reply to that request is expected to come back through
                                    // this listener as a status 2 result that starts the send.
                                    CReqUpdatePatientMeasurementInfoStatusForPatient updatePatient = new CReqUpdatePatientMeasurementInfoStatusForPatient(code, 2, endTime);
                                    // A missing requester skips the update without any error, and
                                    // the screen keeps waiting.
                                    if(measurementView.measurementRequester != null) {
                                        measurementView.measurementRequester.updatePatientMeasurementStatus(updatePatient);
                                    }
                                }
                            }
                            else if(measurementView.measurementStatus.measurementStatus == 2) {
                                measurementView.sendMeasurementData();
                            }
                        }
                        break;

                    case 3:
                        measurementView.measurementStatus = (MeasurementInfo)result;
                        if(measurementView.measurementStatus != null) {
                            // Type 3 never sends the update request; it only starts sending the
                            // data when the status is already 2.
                            if(measurementView.measurementStatus.measurementStatus == 2) {
                                measurementView.sendMeasurementData();
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onProgress(final int progress, final int code) {

        measurementView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared for every code, so a failed update also lets the screen try
                // again.
                measurementView.patientInfoUpdating = false;
                if(code == 514) {
                    measurementView.showNetworkWarningDialog();
                }
            }
        });
    }

}

/*
 * Runs the screen shown after a measurement ends, before its data is sent. onCreate fills in the
 * stored start time, end time and device id, and makes this activity the send button's click
 * handler. It also attaches a MeasurementFinishListener for this activity to the requester from
 * ServerApiInterface.getInstance(), and shows a network warning if offline. If the stored
 * measurement code equals the literal checked in onClick, a send tap goes straight to
 * MeasurementDataSendingView. Otherwise, when online, it sends a patient measurement info request
 * and sets patientInfoUpdating; offline, it shows the one-button warning dialog, which is built
 * lazily and dropped when it stops.
 */
package com.zenrenor.mpatchandroidapp.measurementsendview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.common.text.builder.StringBuilderHelper;
import app.file.FileManager;
import app.storage.file.MessageHandler2;
import app.storage.file.FileUtils;
import app.storage.file.Logger;
import app.storage.file.MessageHandler;
import app.activity.DebouncedClickListener;
import app.activity.FileLogger;
import app.ui.dialog.DialogListener;
import app.ui.dialog.OneButtonDialog;
import app.server.ui.LogInitializer;
import app.server.ui.NetworkUtil;
import c.f.b.query.builder.RecordQueryBuilder;
import c.f.b.measurement.send.MeasurementFinishListener;
import app.network.ServerApiInterface;
import app.measure.MeasurementInfo;

import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectPatientMeasurementInfoPatient;

public class MeasurementFinishWaitView extends Activity implements MessageHandler, View.OnClickListener {

    public Context context = null;
    public MessageHandler2 handler = null;

    public LinearLayout sendButton = null;
    public TextView startTimeView = null;
    public TextView endTimeView = null;

    public TextView deviceIdView = null;

    public MeasurementInfo measurementStatus = null;

    public OneButtonDialog networkWarningDialog = null;

    public ServerApiInterface measurementRequester = null;
    /**
     * Reset to false in onCreate and set true when a patient info request is sent; while true,
     * onClick ignores send taps so a second request is not started.
     */
    public boolean patientInfoUpdating = false;

    /**
     * Logs a status record only when measurementStatus is set, then always moves on to
     * MeasurementDataSendingView and finishes this screen, so Back from the sending screen does
     * not return here.
     */
    public final void sendMeasurementData() {
        if (this.measurementStatus != null) {
            String patientHn = "";
            MeasurementInfo measurement = this.measurementStatus;
            String logMsg = "";
            // The record text comes from RecordQueryBuilder using the status, device code, start
            // and end times, and is written to FileLogger at DEBUG level with a
            // "[Measurement_Status]" prefix.
            String insertLog = RecordQueryBuilder.buildQueryForActivity(measurement.measurementStatus, measurement.deviceCode, measurement.startDateTime, measurement.endDateTime);

            logMsg = StringBuilderHelper.concat("[Measurement_Status]", insertLog);


            if (LogInitializer.getLogInstance(context) != null) {
                patientHn = measurement.measurementCode;
            }

            FileLogger.log("DEBUG", logMsg);
        }

        Intent dataSendIntent = new Intent(this, MeasurementDataSendingView.class);
        startActivity(dataSendIntent);
        finish();
    }


    /**
     * click listener
     **/
    public DebouncedClickListener clickListener = new DebouncedClickListener(1000L) {
        @Override
        public void onDebouncedClick(View v) {
            // Same branching as onClick's send case: the stored code decides between moving on
            // directly, requesting patient info when the network is available, or showing the
            // warning dialog.
            switch (v.getId()) {
                case R.id.patch_measurement_data_send_btn:
                    String measurementCode = FileManager.getInstance(context).getFile(FileUtils.getMeasurementCodePath(context));

                    if (measurementCode.equals("AAAAAA")) {
                        sendMeasurementData();
                    } else {
                        if (NetworkUtil.isNetworkAvailable(context)) {
                            requestPatientMeasurementInfo();
                        } else {
                            showNetworkWarningDialog();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    public final void requestPatientMeasurementInfo() {
        String measurementCode = FileManager.getInstance(context).getFile(FileUtils.getMeasurementCodePath(context));

        // A null or empty stored code sends nothing and leaves patientInfoUpdating false, so the
        // next tap can try again.
        if ((measurementCode != null) && (!measurementCode.isEmpty())) {
            Logger.error("MeasurementFinishWaitView", "measurementCode " + measurementCode);
            patientInfoUpdating = true;
            // The request carries 0L and the stored code, and it relies on measurementRequester
            // having been assigned in onCreate before any tap reaches here.
            CReqSelectPatientMeasurementInfoPatient patientInfo = new CReqSelectPatientMeasurementInfoPatient(0L, measurementCode);
            measurementRequester.selectPatientMeasurementInfo(patientInfo);
        }
    }

    public DialogListener dialogCallback = new DialogListener() {
        @Override
        public int onStarted() {
            Logger.info("MeasurementFinishWaitView", "IDialogInterface - onDialogReady()");
            return 0;
        }

        @Override
        public int onBackPressed() {
            Logger.info("MeasurementFinishWaitView", "IDialogInterface - onDialogBackPressed()");

            // Back while the dialog is open cancels it; the null check covers a dialog already
            // released by onStopped.
            if (networkWarningDialog != null) {
                networkWarningDialog.cancel();
            }
            return 0;
        }

        @Override
        public int onStopped() {
            Logger.info("MeasurementFinishWaitView", "IDialogInterface - onDialogDestroy()");
            // Clearing and dropping the reference here makes the next showNetworkWarningDialog
            // call build a new dialog instead of reusing a stopped one.
            if (networkWarningDialog != null) {
                networkWarningDialog.clearFields();
                networkWarningDialog = null;
            }
            return 0;
        }

        @Override
        public int onButtonClick(int event) {
            Logger.info("MeasurementFinishWaitView", "IDialogInterface - onDialogBtnEvent(), [event:" + event + "]");

            // Only event 2 cancels the dialog; any other event value is logged and ignored.
            switch (event) {
                case 2: {
                    if (networkWarningDialog != null) {
                        networkWarningDialog.cancel();
                    }
                }
                break;

                default:
                    break;
            }
            return 0;
        }
    };

    public final void showNetworkWarningDialog() {
        // Created once and reused while the reference lives; a repeat call on an existing dialog
        // just shows it again with the same message and "OK" button.
        if (networkWarningDialog == null) {
            networkWarningDialog = new OneButtonDialog(this, dialogCallback);
            networkWarningDialog.message = getResources().getString(R.string.check_network_warning_without_finish);
            networkWarningDialog.buttonText = "OK";
        }
        networkWarningDialog.show();
    }


    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            Logger.error("MeasurementFinishWaitView", "handleMessage - msg is null...");
            return;
        }
        int what = msg.what;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.patch_measurement_finish_waiting);

        this.context = getApplicationContext();
        // Clearing the flag on creation means a new instance of this screen always accepts the
        // first send tap.
        this.patientInfoUpdating = false;

        if (this.handler == null) {
            this.handler = new MessageHandler2(this);
        }

        if (deviceIdView == null) {
            deviceIdView = findViewById(R.id.device_id);
        }
        if (sendButton == null) {
            sendButton = findViewById(R.id.patch_measurement_data_send_btn);
        }
        if (startTimeView == null) {
            startTimeView = findViewById(R.id.measurement_start_time);
        }
        if (endTimeView == null) {
            endTimeView = findViewById(R.id.measurement_end_time);
        }

        if (sendButton != null) {
            // The activity itself handles the button's clicks through onClick, which includes the
            // patientInfoUpdating check.
            sendButton.setOnClickListener(this);
        }

        if (startTimeView != null) {
            String startTime = FileManager.getInstance(this.context).getFile(FileUtils.getStartTimePath(context));

            if (startTime.isEmpty()) {
                startTime = "-";
            }
            // A leading space is prepended to both time values, and an empty stored time becomes
            // "-", so an empty end time displays as " -".
            startTimeView.setText(" " + startTime);
        }

        if (endTimeView != null) {
            String endTime = FileManager.getInstance(context).getFile(FileUtils.getEndTimePath(context));

            if (endTime.isEmpty()) {
                endTime = "-";
            }
            endTimeView.setText(" " + endTime);
        }

        //device Code 입력
        if (deviceIdView != null) {
            String deviceCode = FileManager.getInstance(this.context).getFile(FileUtils.getDeviceIdPath(context));

            if (deviceCode.isEmpty()) {
                deviceCode = "-";
            }
            deviceIdView.setText(deviceCode);
        }

        if (measurementRequester == null) {
            measurementRequester = ServerApiInterface.getInstance();
        }

        if (measurementRequester != null) {
            // Assigns a fresh MeasurementFinishListener tied to this activity to the requester's
            // listener field, replacing whatever it held before.
            measurementRequester.listener = new MeasurementFinishListener(this);
        }

        // Warns on entry when offline, before the user has tapped anything.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            showNetworkWarningDialog();
        }


    }

    @Override
    public void onDestroy() {
        if (measurementRequester != null) {
            measurementRequester = null;
        }

        if (networkWarningDialog != null) {
            // Cancelling the dialog before the activity goes away keeps it from staying attached
            // to a destroyed window.
            networkWarningDialog.cancel();
        }
        networkWarningDialog = null;

        deviceIdView = null;
        sendButton = null;
        startTimeView = null;
        endTimeView = null;
        handler = null;
        context = null;
        System.gc();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Logger.info("MeasurementFinishWaitView", "onBackPressed()");
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.patch_measurement_data_send_btn:
                if (patientInfoUpdating) {
                    Logger.error("MeasurementFinishWaitView", "patient info updating...");
                    return;
                }

                String measurementCode = FileManager.getInstance(context).getFile(FileUtils.getMeasurementCodePath(context));

                // If the stored code equals this literal, sendMeasurementData runs at once with no
                // network check or server request. Any other code, including an empty one, goes
                // through the network branch.
                if (measurementCode.equals("AAAAAA")) {
                    sendMeasurementData();
                } else {

                    if (NetworkUtil.isNetworkAvailable(context)) {
                        requestPatientMeasurementInfo();
                    } else {
                        showNetworkWarningDialog();
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}

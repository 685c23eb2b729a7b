/*
 * Shows the end-of-measurement screen and resets stored measurement state. onCreate puts the saved
 * device id on screen. It then calls FileUtils.clearStoredFiles and AppUtils.clearAppCache,
 * deletes the ecgLastTime and time files under StoragePaths.configDir, and resets FileLogger, so
 * this cleanup runs each time the activity is created. Two buttons share one debounced listener:
 * one opens PatchDeviceConnectView and closes this screen, and the other just closes it.
 */
package com.zenrenor.mpatchandroidapp.measurementsendview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import app.file.FileManager;
import app.storage.file.MessageHandler2;
import app.storage.file.FileUtils;
import app.storage.file.Logger;
import app.storage.file.MessageHandler;
import app.activity.DebouncedClickListener;
import app.activity.FileLogger;
import app.util.AppUtils;
import app.storage.StoragePaths;

import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.scan.PatchDeviceConnectView;

public class MeasurementFinishView extends Activity implements MessageHandler {

    public Context context = null;
    public MessageHandler2 handler = null;

    public TextView deviceIdView = null;
    public TextView sendFinishButton = null;
    public TextView finishButton = null;

    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            Logger.error("MeasurementFinishView", "handleMessage - msg is null...");
            return;
        }
        int what = msg.what;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.patch_measurement_finish);

        // The application context is used for every file lookup here; onDestroy sets it back to
        // null.
        this.context = getApplicationContext();
        if (this.handler == null) {
            this.handler = new MessageHandler2(this);
        }

        if (deviceIdView == null) {
            deviceIdView = findViewById(R.id.device_id);
        }
        if (sendFinishButton == null) {
            sendFinishButton = findViewById(R.id.measurement_send_finish_btn);
        }
        if (finishButton == null) {
            finishButton = findViewById(R.id.app_finish_btn);
        }

        if (sendFinishButton != null) {
            // Both buttons use the same listener instance, built with a 500L debounce value, so
            // the switch on view id decides which action runs.
            DebouncedClickListener.setOnClickListeners(clickListener, sendFinishButton);
        }
        if (finishButton != null) {
            DebouncedClickListener.setOnClickListeners(clickListener, finishButton);
        }

        if (deviceIdView != null) {
            // The device id is read before the clearing calls below run, so the screen shows the
            // value stored on entry.
            String deviceCode = FileManager.getInstance(this.context).getFile(FileUtils.getDeviceIdPath(context));

            // An empty stored id is shown as "-" instead of a blank field.
            if (deviceCode.isEmpty()) {
                deviceCode = "-";
            }
            deviceIdView.setText(deviceCode);
        }

        /* clear stored field */
        FileUtils.clearStoredFiles(context);
        AppUtils.clearAppCache(context);

        Logger.error("MeasurementFinishView", "mobiCARE/config/time & lastECGTime file remove");
        // These paths are built by plain concatenation, so StoragePaths.configDir has to end with
        // a path separator for these names to land inside that directory.
        FileUtils.deleteFile(StoragePaths.configDir + "ecgLastTime");
        FileUtils.deleteFile(StoragePaths.configDir + "time");
        FileLogger.reset();
    }

    @Override
    public void onDestroy() {
        deviceIdView = null;
        sendFinishButton = null;
        finishButton = null;
        handler = null;
        context = null;

        System.gc();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Logger.info("MeasurementFinishView", "onBackPressed()");
        super.onBackPressed();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Calling finish() after starting the connect screen removes this one from the back stack, so
     * Back from PatchDeviceConnectView does not return here.
     */
    public final void startDeviceConnect() {
        Intent intent = new Intent(this, PatchDeviceConnectView.class);
        startActivity(intent);

        finish();
    }


    /**
     * click listener
     **/
    public DebouncedClickListener clickListener = new DebouncedClickListener(500L) {
        @Override
        public void onDebouncedClick(View v) {
            // Only the two button ids act; any other view id falls through to default and does
            // nothing.
            switch (v.getId()) {
                case R.id.measurement_send_finish_btn:
                    startDeviceConnect();
                    break;
                case R.id.app_finish_btn:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };


}

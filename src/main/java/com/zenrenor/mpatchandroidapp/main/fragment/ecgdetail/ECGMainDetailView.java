/*
 * Landscape detail screen that draws live ECG for the selected patch and shows heart rate,
 * activity level, lead status, battery, elapsed time, start time and device ID. onCreate resolves
 * the controller for PatchManager's selected device and binds the views. It then hands the
 * controller's recorder to the ECG paper view, registers five listeners with IpcListenerManager
 * and registers a receiver for heart-rate and activity broadcasts. onDestroy calls
 * releaseResources, which removes every registration made in onCreate and drops the view
 * references, so the null-checked setters do nothing after teardown.
 */
package com.zenrenor.mpatchandroidapp.main.fragment.ecgdetail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.file.FileManager;
import app.storage.file.FileUtils;
import app.storage.file.Logger;
import app.storage.file.MessageHandler;
import app.storage.file.MessageHandler2;
import app.activity.DebouncedClickListener;
import app.activity.EcgRecorder;
import app.activity.IpcListenerManager;
import app.activity.PatchController;
import app.activity.PatchManager;
import c.f.b.callbacks.ConnectionListener;
import c.f.b.callbacks.DataListener;
import c.f.b.callbacks.EventListener;
import c.f.b.callbacks.ScanListener;
import c.f.b.callbacks.StateListener;

import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.ecgview.spatch.ECGPaperLandView;

/**
 *
 * ECG View
 *
 **/
public class ECGMainDetailView extends Activity implements MessageHandler {

    /**
     * Context
     */
    public Context 				context 				= null;

    /**
     * Message Handler
     */
    public MessageHandler2 		handler 				= null;

    /**
     * ImageView (Back Button)
     */
    public ImageView				backButton				= null;

    /**
     * TextView (Heart Rate)
     */
    public TextView				heartRateView			= null;

    /**
     * ECGPaperView
     */
    public ECGPaperLandView 		ecgView 				= null;

    /**
     * TextView (Measurement Start)
     */
    public TextView				measurementStartView	= null;

    /**
     * TextView (Device ID)
     */
    public TextView				deviceIdView			= null;

    /**
     * TextView (Lead On or Lead Off)
     */
    public TextView 				leadOnOffView 			= null;

    /**
     * TextView (Measurement Time)
     */
    public TextView				measurementTimeView		= null;

    /**
     * TextView (Battery Status)
     */
    public TextView 				batteryStatusView 		= null;

    /**
     * TextView (IMU Activity)
     */
    public TextView 				imuActivityView			= null;

    /**
     * ImageView (Activity Icon)
     */
    public ImageView 				imuActivityIcon			= null;

    /**
     * MPatch Supporter
     */

    public PatchController 	supporter;

    /**
     * SPatch Manager
     */
    public PatchManager 			patchManager		= null;

    /**
     * ECG Lead On or Lead Off
     */
    public boolean leadOn = false;

    /**
     * ECG Bluetooth Connected or not
     */
    public boolean bleConnected = false;

    /**
     * ECG AsView Listener
     */
    public ECGPaperLandView.EventListener ecgPaperListener =  new ECGPaperLandView.EventListener() {
        // Paper callbacks are intentionally empty apart from the zoom; the listener is set so the
        // view has a non-null listener.
        @Override
        public void onRangeChanged(long start, long end) {}
        @Override
        public void onRangeChanged(long start, long end, long current) {}
        @Override
        public void onPauseChanged(boolean ecg) {}
        // Forwards the new zoom factor through the static zoomView helper to this screen.
        @Override
        public void onZoomChanged(float zoom) {
            zoomView(ECGMainDetailView.this, zoom);
        }
    };

    /** The listeners IpcListenerManager hands the detail updates to; each reaches this screen. */
    public static class BleStatusListener implements EventListener {
        /**
         * Because the class is static, it keeps no hidden reference to an outer instance. This
         * field is its only link to the screen and is set once in the constructor.
         */
        public final ECGMainDetailView view;

        public BleStatusListener(ECGMainDetailView view) {
            this.view = view;
        }
    }

    public static class BatteryRatioListener implements ConnectionListener {
        public final ECGMainDetailView view;

        public BatteryRatioListener(ECGMainDetailView view) {
            this.view = view;
        }
    }

    public static class LeadListener implements StateListener {
        public final ECGMainDetailView view;

        public LeadListener(ECGMainDetailView view) {
            this.view = view;
        }
    }

    public static class ElapsedTimeListener implements DataListener {
        public final ECGMainDetailView view;

        public ElapsedTimeListener(ECGMainDetailView view) {
            this.view = view;
        }
    }

    public static class CloseListener implements ScanListener {
        public final ECGMainDetailView view;

        public CloseListener(ECGMainDetailView view) {
            this.view = view;
        }
    }

    /**
     * Each listener object is created together with this screen. The same objects that onCreate
     * adds to IpcListenerManager are passed to the matching remove calls in releaseResources.
     */
    public EventListener bleStatusListener = new BleStatusListener(this);

    /**
     * Set Battery Status
     */
    public ConnectionListener batteryRatioListener = new BatteryRatioListener(this);

    public StateListener leadListener = new LeadListener(this);

    public DataListener elapsedTimeListener = new ElapsedTimeListener(this);

    /**
     * Update Activity and Heart Rate
     */
    public BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            // The action string decides the branch. An activity update reads the "Activity" int
            // extra, and a heart-rate update reads the "Heartrate" extra. Each extra defaults to 0
            // when absent.
            if(intent.getAction().equals("com_zenrenor_mpatchandroidapp.MC100.ACTION_ACTIVITY_UPDATE")) {
                int activity = intent.getIntExtra("Activity", 0);

                // Shifts the received value up by one. An extra of 4 becomes level 5, which
                // selects icon_activity_5_6 and is displayed as "5". A missing extra gives level
                // 1.
                activity++;

                final int activityLevel = activity;

                // View changes are posted to the UI thread, and the level is copied into a final
                // local so the Runnable can capture it.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Levels map in pairs onto five icons (1–2, 3–4, 5–6, 7–8, 9–10). A
                            // level outside 1 to 10 leaves the icon unchanged, while the text
                            // below still shows the number.
                            switch (activityLevel) {
                                case 1:
                                case 2:
                                    if (imuActivityIcon != null)
                                        imuActivityIcon.setImageResource(R.mipmap.icon_activity_1_2);
                                    break;
                                case 3:
                                case 4:
                                    if (imuActivityIcon != null)
                                        imuActivityIcon.setImageResource(R.mipmap.icon_activity_3_4);
                                    break;
                                case 5:
                                case 6:
                                    if (imuActivityIcon != null)
                                        imuActivityIcon.setImageResource(R.mipmap.icon_activity_5_6);
                                    break;
                                case 7:
                                case 8:
                                    if (imuActivityIcon != null)
                                        imuActivityIcon.setImageResource(R.mipmap.icon_activity_7_8);
                                    break;
                                case 9:
                                case 10:
                                    if (imuActivityIcon != null)
                                        imuActivityIcon.setImageResource(R.mipmap.icon_activity_9_10);
                                    break;
                            }
                        } catch (NumberFormatException e) {
                        }

                        if (imuActivityView != null)
                            imuActivityView.setText(String.valueOf(activityLevel));
                    }
                });
            } else if (intent.getAction().equals("com_zenrenor_mpatchandroidapp.MC100.ACTION_HEARTRATE_UPDATE")) {
                int hr = intent.getIntExtra("Heartrate", 0);

                // Shown as plain text, so a missing extra displays 0.
                setHeartRate(String.valueOf(hr));
            }
        }
    };

    /**
     * ECG View Close Listener in the Landscape Mode
     */
    public ScanListener closeListener = new CloseListener(this);

    /**
     * Close ECG View
     */
    public DebouncedClickListener backClickListener = new DebouncedClickListener(500) {

        @Override
        public void onDebouncedClick(View v) {

            // This listener is attached to both the back button and the ECG chart. The id check
            // makes only the back button close the screen, so taps on the chart are ignored.
            if (v.getId() == R.id.back_btn) {

                // Close Activity
                finish();
            }
        }
    };


    /**
     * Static bridge used by the paper listener; it calls applyZoom on the given screen.
     */
    public static void zoomView(ECGMainDetailView v, float value) {
        v.applyZoom(value);
    }

    public final void applyZoom(float scale) {
        if (scale != 1.0f) {
            Math.abs(1.0f - scale);
        }
    }

    /**
     * Reverses onCreate. It unregisters the broadcast receiver whenever the field is non-null and
     * removes the five IpcListenerManager listeners, each only when the manager instance exists.
     * It then clears the view, controller, handler and context references. It is called from
     * onDestroy before the activity is torn down.
     */
    public void releaseResources() {
        if (activityReceiver != null) {
            unregisterReceiver(activityReceiver);
        }

        if (IpcListenerManager.instance != null)
            IpcListenerManager.instance.removeEcgDetailCloseListener(closeListener);

        if (IpcListenerManager.instance != null)
            IpcListenerManager.instance.removeBleStatusListener(bleStatusListener);

        if (IpcListenerManager.instance != null)
            IpcListenerManager.instance.removeBatteryRatioListener(batteryRatioListener);

        if (IpcListenerManager.instance != null)
            IpcListenerManager.instance.removeElapsedTimeListener(elapsedTimeListener);

        if (IpcListenerManager.instance != null)
            IpcListenerManager.instance.removeLeadUpdatedListener(leadListener);


        // With the views cleared, the null-guarded setters and the activity receiver's Runnable
        // become no-ops if they run after teardown.
        heartRateView       = null;
        ecgView 				= null;
        supporter 			= null;
        measurementStartView= null;
        deviceIdView		= null;
        leadOnOffView		= null;
        batteryStatusView 	= null;
        measurementTimeView = null;
        imuActivityView     = null;
        imuActivityIcon     = null;

        handler				= null;
        context 			= null;
    }

    /**
     * Init View for ECG Data
     */
    public void setupEcgView() {
        // Without a controller for the selected device there is no recorder to attach, so the
        // chart is left unconfigured.
        if (supporter == null) return;

        EcgRecorder recorder = supporter.recorder;
        recorder.asCallback();
        Logger.error("PatchECGActivity", "getUnitMV :" + String.valueOf(recorder.sampleRate));

        // The chart is looked up and configured only once. Later calls only reattach the data
        // sources below.
        if (ecgView == null) {
            ecgView = (ECGPaperLandView) findViewById(R.id.ecg_streaming_view_chart);

            // ECGPaperView
            if (ecgView != null) {
                // The stored application context supplies the window service, whose display fills
                // a second metrics object.
                Context con = context;

                Display display = getWindowManager().getDefaultDisplay();

                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);

                int widthPixels = outMetrics.widthPixels;
                int heightPixels = outMetrics.heightPixels;

                display.getMetrics(outMetrics);

                float density = outMetrics.density;

                // DisplayMetrics 객체를 활용하여 디스플레이의 밀도를 구합니다.
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(metrics);
                int densityDpi = metrics.densityDpi;
                System.out.println("density : "+densityDpi);

                // xdpi and ydpi are the screen's physical pixels per inch along each axis. They go
                // to setPaperScale, so the chart scale follows the physical pixel density.
                float dpi = outMetrics.density;
                float dpxs = metrics.xdpi;
                float dpys = metrics.ydpi;

                ecgView.setPaperScale(dpxs, dpys);
                ecgView.setListener(ecgPaperListener);

                DebouncedClickListener.setOnClickListeners(backClickListener, ecgView);
            }
        }

        // The data manager and the algorithm result manager are the same recorder object taken
        // from the controller.
        EcgRecorder dataManager = supporter.recorder;
        dataManager.asCallback();
        ecgView.setECGDataManager(dataManager);

        EcgRecorder resultManager = supporter.recorder;
        resultManager.getHost();
        ecgView.setAlgorithmResultManager(resultManager);

        // Event marks are shown and drawing is unpaused, so the trace starts moving at once.
        ecgView.setEventVisible(true);
        ecgView.setPause(false);
    }

    /**
     * Unlike the lead and battery setters, this setter logs when its view is missing instead of
     * staying silent.
     */
    public void setHeartRate(String heartRate) {
        if (heartRateView != null) {
            heartRateView.setText(heartRate);
        } else {
            Logger.error("PatchECGActivity", "heart rate view is null");
        }
    }

    /**
     * setStatusText and setLeadStatusText both write to the lead on/off view. onCreate uses one
     * when the patch is ready and the other when it is not.
     */
    public void setStatusText(String value) {
        if (leadOnOffView != null) {
            leadOnOffView.setText(value);
        }
    }

    /**
     * Appends a percent sign, so "85" is shown as "85%".
     */
    public void setBatteryStatus(String value) {
        if (batteryStatusView != null) {
            batteryStatusView.setText(value + "%");
        }
    }

    public void setLeadStatusText(String value) {
        if (leadOnOffView != null) {
            leadOnOffView.setText(value);
        }
    }

    /**
     * Only stores and logs the flag. Within this screen, leadOn is read only by the log line in
     * onCreate, and bleConnected is handled the same way.
     */
    public void setLeadOn(boolean on) {
        Logger.error("PatchECGActivity", "setOnLead  " + String.valueOf(on));
        leadOn = on;
    }

    public void setBleConnected(boolean con) {
        Logger.error("PatchECGActivity", "setOnBLEConn  " + String.valueOf(con));
        bleConnected = con;
    }

    /**
     * Detaches both data sources from the chart, and does nothing if the chart was never found.
     */
    public void clearEcgManagers() {
        if (ecgView == null) return;

        ecgView.setECGDataManager(null);
        ecgView.setAlgorithmResultManager(null);
    }

    /**
     * Replaces the controller. setupEcgView must run again for the chart to pick up the new
     * controller's recorder.
     */
    public void setSupporter(PatchController supporter) {
        Logger.debug("PatchECGActivity", "setSupporter()");
        this.supporter = supporter;
    }

    public void setElapsedTime(String time) {
        if (measurementTimeView != null) {
            Logger.error("PatchECGActivity", "setElapsedTime()");
            measurementTimeView.setText(time);
        } else {
            Logger.error("PatchECGActivity", "measurement time is null");
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // A null message is logged and ignored.
        if (msg == null) {
            Logger.error("PatchECGActivity", "handleMessage - msg is null...");
            return;
        }

        int what = msg.what;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.patch_ecg_view_landscape);

        // The application context is kept rather than the activity, and is later passed to
        // PatchManager and FileManager.
        context = getApplicationContext();

        if (handler == null) {
            handler = new MessageHandler2(this);
        }

        if (patchManager == null) {
            patchManager = PatchManager.getInstance(context);
        }

        // The controller for whichever device PatchManager marks as selected; setupEcgView needs
        // it to reach the recorder.
        supporter = patchManager.getControllerFor(patchManager.selectedDevice);

        // Each view is bound only when its field is still null.
        if (heartRateView == null)
            heartRateView = (TextView)findViewById(R.id.ecg_view_heart_rate);

        if (measurementStartView == null)
            measurementStartView = (TextView)findViewById(R.id.measurement_start_time);

        if (deviceIdView == null)
            deviceIdView = (TextView)findViewById(R.id.device_id);

        if (leadOnOffView == null)
            leadOnOffView 	  = (TextView)findViewById(R.id.lead_on_off);

        if (batteryStatusView == null)
            batteryStatusView = (TextView)findViewById(R.id.battery_status);

        if (measurementTimeView == null)
            measurementTimeView = (TextView)findViewById(R.id.measurement_time);

        if (imuActivityView == null)
            imuActivityView = (TextView)findViewById(R.id.imu_activity);

        if (imuActivityIcon == null)
            imuActivityIcon = (ImageView)findViewById(R.id.imu_activity_icon);

        if (backButton == null)
            backButton = (ImageView)findViewById(R.id.back_btn);

        if (backButton != null) {
            DebouncedClickListener.setOnClickListeners(backClickListener, backButton);
        }

        // Runs only after the controller is resolved and the text views are bound.
        setupEcgView();

        if (ecgView != null) {

            // Flips the chart between its two paper modes by setting the opposite of the current
            // mode.
            boolean isECG = !ecgView.isEcgPaper();
            ecgView.setECGPaper(isECG);
        }

        // Each add here is matched by a remove in releaseResources, and each is skipped when
        // IpcListenerManager has no instance.
        if (IpcListenerManager.instance != null)
            IpcListenerManager.instance.addBleStatusListener(bleStatusListener);

        if (IpcListenerManager.instance != null)
            IpcListenerManager.instance.addBatteryRatioListener(batteryRatioListener);

        if (IpcListenerManager.instance != null)
            IpcListenerManager.instance.addElapsedTimeListener(elapsedTimeListener);

        if (IpcListenerManager.instance != null)
            IpcListenerManager.instance.addLeadUpdatedListener(leadListener);

        if (activityReceiver != null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com_zenrenor_mpatchandroidapp.MC100.ACTION_HEARTRATE_UPDATE");
            filter.addAction("com_zenrenor_mpatchandroidapp.MC100.ACTION_ACTIVITY_UPDATE");

            // Only senders signed like this app may deliver these values.
            registerReceiver(activityReceiver, filter, getPackageName() + ".permission.MEASUREMENT_UPDATE", null);
        }

        if (measurementStartView != null) {
            // The start time is read from a stored file, and an empty result is shown as "-". The
            // device ID below follows the same rule.
            String startTime = FileManager.getInstance(context).getFile(FileUtils.getStartTimePath(context));

            if (startTime.isEmpty()) {
                startTime = "-";
            }

            measurementStartView.setText(startTime);
        }

        if (deviceIdView != null) {
            String deviceId = FileManager.getInstance(context).getFile(FileUtils.getDeviceIdPath(context));

            if (deviceId.isEmpty()) {
                deviceId = "-";
            }

            deviceIdView.setText(deviceId);
        }

        Logger.error("PatchECGActivity", "lead " + String.valueOf(leadOn) + "__ble conn" + String.valueOf(bleConnected));

        // The status line follows PatchManager's ready flag, not the lead and connection flags
        // logged just above.
        if(patchManager.ready){
            setLeadStatusText(getResources().getString(R.string.ecg_main_normally));
        }else{
            setStatusText(getResources().getString(R.string.ecg_main_check_your_patch));
        }

        /**
         * Add Listener for the Close Button in the Landscape Mode
         */
        if (IpcListenerManager.instance != null) {
            IpcListenerManager.instance.addEcgDetailCloseListener(closeListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        Context con = context;

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // releaseResources runs first, so every registration from onCreate is removed before the
        // base class destroys the activity.
        releaseResources();

        System.gc();

        super.onDestroy();
    }
}

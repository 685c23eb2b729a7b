/*
 * Runs the pre-measurement check screen for a patch device: it finds the patch whose ID is stored
 * on disk, binds to it, and enables a start button once the connection, battery and ECG flags are
 * all true. onCreate gets the shared PatchManager, registers the ECG and status listeners, starts
 * scanning and starts a 500 ms handler tick that animates the loading icons and times out after 60
 * ticks. A scan match goes through setUpDevice and setTargetDevice, which attach
 * deviceEventListener so battery, lead and connection events reach the UI thread. Pressing start
 * with network available either goes straight to MainActivity or sends a status update whose reply
 * arrives in connectionCallback. ownsManager decides whether release() shuts the shared manager
 * down or leaves it for the next screen.
 */
package com.zenrenor.mpatchandroidapp.scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.activity.BeatSettings;
import app.activity.ConnectionListener;
import app.activity.DebouncedClickListener;
import app.activity.EcgRecorder;
import app.activity.FileLogger;
import app.activity.IpcListenerManager;
import app.activity.PatchController;
import app.activity.PatchManager;
import app.activity.ReaderAware;
import app.activity.RenderListener;
import app.activity.StorageException;
import app.activity.EcgPacket;
import app.ble.patch.PatchDevice;
import app.ble.patch.PatchDeviceManager;
import device.protocol.Device;
import app.bluetooth.BatteryUpdateRunnable;
import app.bluetooth.ConnectedStatusRunnable;
import app.bluetooth.ConnectionStateRunnable;
import app.bluetooth.PatchStatusListener;
import c.f.b.callbacks.EcgListener;
import c.f.b.callbacks.PacketListener;
import app.ui.dialog.DialogListener;
import app.ui.dialog.OneButtonDialog;
import app.storage2.BleServiceStatusListener;
import app.storage2.IpcWrapper;
import app.network.ServerApiInterface;
import app.measure.MeasurementInfo;
import app.measure.ResultCallback;
import app.storage.StoragePaths;
import app.server.ui.LogInitializer;
import app.server.ui.NetworkUtil;
import c.f.b.query.builder.RecordQueryBuilder;
import app.util.AppUtils;
import app.util.DateUtils;
import app.file.FileManager;
import app.storage.file.CryptoUtil;
import app.storage.file.FileUtils;
import app.storage.file.Logger;
import app.storage.file.MessageHandler;
import app.storage.file.MessageHandler2;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.main.MainActivity;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqUpdatePatientMeasurementInfoStatusForPatient;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Also acts as the MessageHandler for its own MessageHandler2, so every delayed message scheduled
 * here comes back through handleMessage on this instance.
 */
public class PatchStatusCheck extends Activity implements MessageHandler
{
    /**
     * Tag passed to every Logger and Log call in this class.
     */
    private static final String TAG = "PatchStatusCheck";

    /**
     * Most recent ECG packet; the start button casts it to EcgRecorder and reads firstTime to
     * choose the measurement start time, and falls back to zero when it is null.
     */
    public EcgPacket lastPacket;
    public Context appContext = null;
    public MessageHandler2 handler = null;
    public PatchManager deviceManager = null;
    public OneButtonDialog warningDialog = null;
    public ReaderAware scanner = null;
    public ServerApiInterface requestManager = null;
    public PatchDevice targetDevice = null;
    /**
     * Receivers of broadcastTargetChanged; the list is also the lock object, so iteration and any
     * changes made under the same lock do not overlap.
     */
    public final List<PacketListener> listeners = new ArrayList<>();

    public TextView deviceIdText = null;
    public LinearLayout deviceCompletedLayout = null;
    public ImageView deviceConnectingIcon = null;
    public LinearLayout batteryCompletedLayout = null;
    public ImageView batteryCheckIcon = null;
    public LinearLayout ecgCompletedLayout = null;
    public ImageView ecgCheckIcon = null;
    public LinearLayout startButtonLayout = null;
    public TextView batteryValueText = null;
    public TextView statusText = null;
    public TextView startButtonText = null;
    public LinearLayout reconnectButtonLayout = null;
    public TextView reconnectButtonText = null;
    /**
     * Counts back presses inside the 1.5 second window; message 3 resets it to zero.
     */
    public int backPressCount = 0;
    public Toast exitToast = null;
    /**
     * Filled in onCreate from the stored measurement code file and not read again in this class.
     */
    public String storedMeasurementCode ="";
    /**
     * The three ready flags are reset in onCreate and read by enableStartIfReady and the start
     * button; this class never sets them to true itself.
     */
    public boolean connectionReady = false;
    public boolean batteryReady = false;
    public boolean ecgReady = false;
    /**
     * True while this screen is responsible for deInit of the PatchManager; set to false just
     * before handing over to MainActivity so release() leaves the manager running.
     */
    public boolean ownsManager = true;

    public int animationPhase = 0; // 0, 1, 2로 이미지 변경
    /**
     * Number of 500 ms ticks since onCreate; at 60 (30 seconds) the check gives up and shows the
     * warning.
     */
    public int elapsedTicks = 0;


    /**
     * Tears down in dependency order: stop the scanner service, drop the ECG and status listeners,
     * detach from the target device, deInit the manager only if still owned, and cancel the
     * pending tick before nulling the handler. Once handler is null, scheduleMessage does nothing,
     * and the null view fields make handleMessage skip all UI work.
     */
    public void release()
    {
        if (scanner != null) {
            ((PatchDeviceManager)scanner).stopService();
        }

        // Reads the static instance directly instead of calling getInstance, so a missing instance
        // is skipped rather than created during teardown.
        IpcListenerManager ipc = IpcListenerManager.instance;
        if ( ipc != null ) {
            ipc.removeEcgDataListener(ecgDataListener);
        }

        IpcWrapper ipcWrapper = IpcWrapper.instance;
        if ( ipcWrapper != null ) {
            ipcWrapper.removeStatusListener(stateListener);
        }

        if ( targetDevice != null ) {
            unregisterDeviceListener(targetDevice);
        }

        // When ownsManager is false the field is kept, because MainActivity continues to use the
        // same PatchManager singleton.
        if ( ownsManager ) {
            if ( deviceManager != null ) {
                deviceManager.deInit();
            }
            deviceManager = null;
        }

        // Removes only message 2, the animation and timeout tick; a pending message 3 back-press
        // reset may still arrive and is harmless.
        if ( handler != null ) {
            handler.removeMessages(2);
        }

        // Views are dropped so a late callback that reaches this activity after destroy finds null
        // and skips its update.
        deviceIdText = null;
        deviceCompletedLayout = null;
        deviceConnectingIcon = null;
        batteryCompletedLayout = null;
        batteryCheckIcon = null;
        ecgCompletedLayout = null;
        ecgCheckIcon = null;
        startButtonLayout = null;
        statusText = null;
        startButtonText = null;
        reconnectButtonLayout = null;
        reconnectButtonText = null;

        handler = null;
        appContext = null;
    }

    /**
     * Callbacks for the single-button warning dialog; every method returns 0.
     */
    public DialogListener dialogListener = new DialogListener()
    {
        @Override
        public int onStarted()
        {
            return 0;
        }

        @Override
        public int onButtonClick(int whichButton)
        {
            Logger.info(TAG, "IDialogInterface - onDialogBtnEvent(), [event:" + whichButton + "]");

            switch (whichButton)
            {
                // Button code 2 is the only event that dismisses the dialog; other codes are
                // logged and ignored.
                case 2:
                    if ( warningDialog != null ) {
                        warningDialog.cancel();
                    }
                    break;

                default:
                    break;
            }

            return 0;
        }

        @Override
        public int onBackPressed()
        {
            if ( warningDialog != null ) {
                warningDialog.cancel();
            }

            return 0;
        }

        @Override
        public int onStopped()
        {
            // Clearing and nulling the dialog when it stops makes the next showWarningDialog call
            // build a new one instead of reusing a stopped instance.
            if (warningDialog != null)
            {
                warningDialog.clearFields();
                warningDialog = null;
            }
            return 0;
        }

    };

    /*** ResultCallback -------------------------------------------------------------------------------------------------------------------*/

    public ResultCallback connectionCallback = new ResultCallback()
    {
        @Override
        public void onProgress(int progress, int timeout)
        {
        }

        // Handles the reply to the measurement status update sent from the start button. Only
        // result code 3 is acted on; any other code, including failures, leaves the screen as it
        // is.
        @Override
        public void onResult(int resultCode, Object obj)
        {
            // With a non-null MeasurementInfo, the server values are saved to their files first,
            // then the encrypted measurement code is written, analytics is logged, the status file
            // is set to "1", logging is initialised, and control passes to MainActivity.
            if (resultCode == 3)
            {
                try
                {
                    MeasurementInfo measurementInfoResponse = null;
                    if (obj != null) {
                        measurementInfoResponse = (MeasurementInfo) obj;
                    }

                    if (measurementInfoResponse != null) {
                        saveMeasurementInfo(PatchStatusCheck.this, measurementInfoResponse);
                        // If encryption throws here, the fields saved just above are already on
                        // disk but the catch blocks only print the stack trace, so the screen
                        // stays open without navigating.
                        FileUtils.writeFile(StoragePaths.configDir + "info", CryptoUtil.encrypt(measurementInfoResponse.measurementCode), false);

                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.VALUE, "measurement start");
                        bundle.putString("start_date", DateUtils.getCurrentDateTime());

                        PatchManager deviceManager = PatchManager.getInstance(appContext);
                        FirebaseAnalytics analytics = deviceManager.analytics;
                        if (analytics != null) analytics.logEvent("measurement_start", bundle);

                        // The value 1 written here matches the status value sent in the start
                        // request built by the start button.
                        FileManager.getInstance(appContext).setFile(FileUtils.getMeasurementStatusPath(appContext), String.valueOf(1));

                        FileLogger.init(FileUtils.getLogDir());
                        logWithCategory("DEBUG", 7, RecordQueryBuilder.buildQueryForActivity(measurementInfoResponse.measurementStatus, measurementInfoResponse.deviceCode, measurementInfoResponse.startDateTime, measurementInfoResponse.endDateTime));
                        // Hands the PatchManager over to the next screen; release() will then skip
                        // deInit().
                        ownsManager = false;
                        // The extra set to false is what MainActivity receives for
                        // "intent_extra_btscan"; finish() removes this screen so back does not
                        // return to the check.
                        Intent intent = new Intent(PatchStatusCheck.this, MainActivity.class);
                        intent.putExtra("intent_extra_btscan", false);
                        startActivity(intent);
                        finish();
                    }
                    else {
                        // A code 3 reply without a MeasurementInfo object is treated as a failed
                        // update and shows the reconnect option.
                        notifyUpdateFailure(PatchStatusCheck.this);
                    }
                }
                catch (NoSuchAlgorithmException e)
                {
                    e.printStackTrace();
                }
                catch (NoSuchPaddingException e)
                {
                    e.printStackTrace();
                }
                catch (InvalidKeyException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalBlockSizeException e)
                {
                    e.printStackTrace();
                }
                catch (BadPaddingException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    /*** BleServiceStatusListener -------------------------------------------------------------------------------------------------------------------*/

    public BleServiceStatusListener stateListener = new StatusListener();

    /**
     * Registered with IpcWrapper in onCreate and removed in release and by the reconnect button;
     * its only member is a reference back to the activity.
     */
    public class StatusListener implements BleServiceStatusListener
    {
        public final PatchStatusCheck owner = PatchStatusCheck.this;

    }

    /**
     * Registered with IpcListenerManager in onCreate and removed in release.
     */
    public EcgListener ecgDataListener = new EcgUpdateHelper();

    public class EcgUpdateHelper implements EcgListener
    {
        public final PatchStatusCheck outer = PatchStatusCheck.this;

        /**
         * Every ECG packet posts a ConnectedStatusRunnable to the UI thread, carrying this helper,
         * which exposes the activity through outer, and the packet.
         */
        @Override
        public void onEcgData(EcgPacket packet, PatchDevice device, int sequence, int[] data)
        {
            Logger.error(TAG, "onSPatchECGDataUpdated()");
            runOnUiThread(new ConnectedStatusRunnable(this, packet));
        }

    }

    /**
     * Scan results arrive here; only the patch whose ID matches the stored device ID file is
     * accepted.
     */
    public ConnectionListener scanCallback = new ConnectionListener()
    {
        @Override
        public void onDeviceDetected(PatchDevice device)
        {
            // 030-01. device detected : 기기 확인 =====================================================================================================================
            try
            {
                // A null manager means release() has already run or initialisation failed, so scan
                // results are ignored.
                if (deviceManager == null)
                {
                    return;
                }

                //===================from file================
                int deviceId = 0;
                // An empty file leaves deviceId at 0, so only a device reporting ID 0 would match;
                // non-numeric content throws NumberFormatException, which the catch below prints
                // and then ignores.
                if ( !FileManager.getInstance(appContext).getFile(FileUtils.getDeviceIdPath(appContext)).isEmpty() ) {
                    deviceId = Integer.parseInt(FileManager.getInstance(appContext).getFile(FileUtils.getDeviceIdPath(appContext)));
                }

                // Any other patch seen during the scan is ignored and scanning continues.
                if ( device.getDeviceId() != deviceId) {
                    return;
                }

                // Scanning stops before the controller starts, so only the matched patch is
                // connected to.
                if (scanner != null)
                {
                    ((PatchDeviceManager)scanner).stopService();
                }

                // The manager records the device before startController, and setUpDevice below
                // reads it back from selectedDevice.
                deviceManager.selectedDevice = device;
                deviceManager.startController();

                if (scanner != null)
                {
                    ((PatchDeviceManager)scanner).removeScanListener(scanCallback);
                }

                // Binding needs the controller created by startController; if getController()
                // still returns null, setUpDevice only logs.
                setUpDevice(deviceManager.selectedDevice);
            }
            catch (NumberFormatException nfe)
            {
                // A malformed stored ID ends handling for this result; the scan listener stays
                // registered, so later results reach this method again.
                nfe.printStackTrace();
            }
        }

    };

    /**
     * Attached to the target device in setTargetDevice and removed in unregisterDeviceListener.
     */
    public RenderListener deviceEventListener = new ViewUpdateHelper();

    public class ViewUpdateHelper implements RenderListener
    {
        public final PatchStatusCheck outer = PatchStatusCheck.this;

        @Override
        public void onStart(PatchDevice device)
        {
            Logger.debug(TAG, "Device: " + device.getDeviceId());
        }

        /**
         * The percentage is passed to the UI thread; the time argument is not used.
         */
        @Override
        public void onRange(PatchDevice device, int percentage, int time)
        {
            runOnUiThread(new BatteryUpdateRunnable(this, percentage));
        }

        @Override
        public void onChange(PatchDevice device, int leadStatus)
        {
            // Any non-zero lead status counts as placed; for example 0 logs "Lead[OFF]" and posts
            // false, while 1 or 2 post true.
            boolean leadPlaced = leadStatus != 0;
            Logger.error(TAG, "Lead[" + (leadPlaced ? "ON" : "OFF") + "]");
            runOnUiThread(new ConnectionStateRunnable(this, leadPlaced));
        }

        /**
         * Mirrors the BLE state into the manager's ready flag; on disconnect it also detaches from
         * the device and removes it from the manager, so a later reconnect has to go through
         * scanning and setTargetDevice again.
         */
        @Override
        public void onToggle(PatchDevice device, boolean status)
        {
            if ( device == null ) {
                return;
            }
            Logger.debug(TAG, "BLE[" + device.getDeviceId() + "]: " + status);

            if ( deviceManager != null ) {
                deviceManager.ready = status;
            }

            if (status == false)
            {
                unregisterDeviceListener(device);
                if ( deviceManager != null ) {
                    deviceManager.removeDevice(device);
                }
            }

            // Category 1 gives the "[Connection]" prefix in logWithCategory.
            logWithCategory("DEBUG", 1, RecordQueryBuilder.buildQueryForToggle(status));
        }

    }

    /**
     * Static entry point that lets helper objects holding a reference to the activity trigger
     * showUpdateFailure.
     */
    public static void notifyUpdateFailure(PatchStatusCheck host)
    {
        host.showUpdateFailure();
    }

    /**
     * Static entry point for reinitialize, for callers that hold only the activity reference.
     */
    public static void requestReinitialize(PatchStatusCheck host)
    {
        host.reinitialize();
    }

    /**
     * Detaches deviceEventListener from the device and the scan callback from the scanner; a null
     * device, or one whose deviceInfo is null, returns at once and leaves both in place.
     */
    public final void unregisterDeviceListener(PatchDevice device)
    {
        if (device == null)
        {
            return;
        }

        if (device.deviceInfo == null)
        {
            return;
        }

        // After removal, battery, lead and toggle events from this device no longer reach the UI.
        device.updateListeners.remove(deviceEventListener);

        if (scanner != null)
        {
            ((PatchDeviceManager)scanner).removeScanListener(scanCallback);
        }
    }

    /**
     * Reconnects the manager to its host, re-reads the scanner from it because the reconnect may
     * replace it, and restarts scanning with scanCallback.
     */
    public final void reinitialize()
    {
        Logger.error(TAG, "reInit()");

        if ( deviceManager != null ) {
            deviceManager.connectHost();
            scanner = deviceManager.deviceManager;
        }
        else {
            Logger.error(TAG, "===================================app is null===============");
        }

        // The callback is removed before being added so a call made while it is still registered
        // re-registers it rather than adding it on top.
        if (scanner != null)
        {
            ((PatchDeviceManager)scanner).removeScanListener(scanCallback);
            ((PatchDeviceManager)scanner).addScanListener(scanCallback);

            try {
                Logger.debug(TAG, "onStartScanning()");
                ((PatchDeviceManager)scanner).startScan();
            }
            catch (StorageException se)
            {
                se.printStackTrace();
            }
        }
    }

    /*** device -------------------------------------------------------------------------------------------------------------------*/


    public final void setUpDevice(PatchDevice device)
    {
        // Any exception from the controller lookup or binding is printed and swallowed, so a
        // failed bind leaves targetDevice unchanged.
        try
        {
            if ((device != null) && (deviceManager != null))
            {
                Logger.error(TAG, "setUp SPATCH");

                // Binding requires a controller already started by startController in the scan
                // callback.
                if (deviceManager.getController() != null)
                {
                    setTargetDevice(device, deviceManager.getController());
                }
                else
                {
                    Logger.error(TAG, "setUp SPATCH Controller is null");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /*** view -------------------------------------------------------------------------------------------------------------------*/

    @Override
    public void onDestroy()
    {
        // release() runs before super.onDestroy so listeners and the pending tick are gone before
        // the activity finishes tearing down; System.gc() is only a request to the runtime.
        release();
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }


    /**
     * Requires two presses within 1.5 seconds to leave: the first shows the exit toast, the second
     * detaches from the patch, clears its controller and tells listeners there is no target.
     */
    @Override
    public void onBackPressed()
    {
        Logger.info(TAG, "onBackPressed()");

        // Each press reschedules message 3, which replaces any pending one, so the 1.5 second
        // window restarts from the latest press; for example presses at 0 ms and 1000 ms exit,
        // while presses at 0 ms and 2000 ms show the toast twice.
        backPressCount++;
        scheduleMessage(3, null, 1500);
        if (backPressCount < 2)
        {
            exitToast = AppUtils.showToast(appContext, exitToast, getResources().getString(R.string.app_finish));
            return;
        }

        // Done before the controller lookup, but getControllerFor still uses the unchanged
        // targetDevice field.
        unregisterDeviceListener(targetDevice);
        PatchController controller = null;
        if ((deviceManager != null) && (targetDevice != null)) {
            controller = deviceManager.getControllerFor(targetDevice);
        }

        if ( controller != null ) {
            controller.clear();
        }

        // A null target tells every PacketListener that no patch is selected.
        broadcastTargetChanged(null);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // 030. 기기 연결 상태 및 안정성 확인 ==============================================================================================================================================
        Log.i(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.patch_status_check_dialog);

        // init -----------------------------------------------------------
        appContext = getApplicationContext();

        // Flags and ownership are reset on each creation so a new instance never starts with start
        // enabled or with the manager already handed off.
        connectionReady = false;
        batteryReady = false;
        ecgReady = false;
        ownsManager = true;


        // The null checks keep existing objects if a field is already set; on a fresh instance
        // every field is null, so all are created.
        if (handler == null)
        {
            handler = new MessageHandler2(this);
        }

        if (requestManager == null)
        {
            requestManager = ServerApiInterface.getInstance();
        }

        // The shared ServerApiInterface's listener is pointed at this screen so the status update
        // reply reaches connectionCallback.
        if (requestManager != null) {
            requestManager.listener = connectionCallback;
        }


        if (deviceManager == null) {
            deviceManager = PatchManager.getInstance(appContext);
        }

        // initialize(this) receives this activity; any exception is printed and the screen carries
        // on with whatever state the manager is left in.
        if ( deviceManager != null ) {
            try {
                deviceManager.initialize(this);
            }
            catch (Exception er )
            {
                er.printStackTrace();
            }
        }

        // No device is bound until scanCallback finds the stored ID.
        targetDevice = null;

        // The scanner comes from the manager; if the manager is missing, no scan is started and
        // the 30 second timeout will eventually show the warning.
        if (scanner == null)
        {
            if ( deviceManager != null ) {
                scanner = deviceManager.deviceManager;
            }
            else {
                Logger.error(TAG, "===================================app is null===============");
            }
        }

        // init view
        if (deviceIdText == null)
        {
            deviceIdText = (TextView) findViewById(R.id.device_id);
        }

        if (deviceCompletedLayout == null)
        {
            deviceCompletedLayout = (LinearLayout) findViewById(R.id.device_connection_completed);
        }

        if (deviceConnectingIcon == null)
        {
            deviceConnectingIcon = (ImageView) findViewById(R.id.device_connection_ing);
        }

        if (batteryCompletedLayout == null)
        {
            batteryCompletedLayout = (LinearLayout) findViewById(R.id.battery_check_completed);
        }

        if (batteryCheckIcon == null)
        {
            batteryCheckIcon = (ImageView) findViewById(R.id.battery_check_ing);
        }

        if (ecgCompletedLayout == null)
        {
            ecgCompletedLayout = (LinearLayout) findViewById(R.id.ecg_check_completed);
        }

        if (ecgCheckIcon == null)
        {
            ecgCheckIcon = (ImageView) findViewById(R.id.ecg_check_ing);
        }

        if (startButtonLayout == null)
        {
            startButtonLayout = (LinearLayout) findViewById(R.id.measurement_start_btn);
        }


       if (batteryValueText == null)
       {
           batteryValueText = (TextView) findViewById(R.id.battery_check_value);
       }


       if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.device_check_status);
        }

        if (startButtonText == null)
        {
            startButtonText = (TextView) findViewById(R.id.measurement_start_btn_text);
        }

        if (reconnectButtonLayout == null)
        {
            reconnectButtonLayout = (LinearLayout) findViewById(R.id.device_connect_again_btn);
        }

        if (reconnectButtonText == null)
        {
            reconnectButtonText = (TextView) findViewById(R.id.device_connect_again_btn_text);
        }


        // Resets the "firstConnection" marker to "0" in the config directory on every entry to
        // this screen.
        FileUtils.writeFile(FileUtils.getConfigDir() + "firstConnection", "0", false);

        // Shows the stored device ID, or "-" when the file is empty.
        if (deviceIdText != null) {
            String deviceId =  FileManager.getInstance(appContext).getFile(FileUtils.getDeviceIdPath(appContext));
            if ( deviceId.isEmpty() ) {
                deviceId = "-";
            }
            deviceIdText.setText(deviceId);
        }


        if ( FileManager.getInstance(appContext) != null ) {
            storedMeasurementCode = FileManager.getInstance(appContext).getFile(FileUtils.getMeasurementCodePath(appContext));
        }


        // getInstance is called to obtain the instance, then the static instance field is used to
        // register; the same static fields are read back in release.
        if ( IpcListenerManager.getInstance(appContext) != null ) {
            IpcListenerManager.instance.addEcgDataListener(ecgDataListener);
        }
        if ( IpcWrapper.getInstance(appContext) != null ) {
            IpcWrapper.instance.addStatusListener(stateListener);
        }

        // Scanning starts after the listeners are registered so the first scan result already has
        // scanCallback in place.
        if (scanner != null)
        {
            ((PatchDeviceManager)scanner).addScanListener(scanCallback);

            try {
                Logger.debug(TAG, "onStartScanning()");
                ((PatchDeviceManager)scanner).startScan();
            }
            catch (StorageException se)
            {
                se.printStackTrace();
            }
        }

        // The first tick fires 500 ms after creation and each tick schedules the next until the
        // timeout or enableStartIfReady stops it.
        elapsedTicks = 0;
        scheduleMessage(2, null, 500);
        DebouncedClickListener.setOnClickListeners(clickListener, startButtonLayout);
    }

    /**
     * Message ids: 1 shows the warning and reconnect option, 2 is the 500 ms animation and timeout
     * tick, 3 ends the back-press window.
     */
    @Override
    public void handleMessage(Message msg)
    {
        if (msg == null)
        {
            Logger.error(TAG, "handleMessage - msg is null...");
            return;
        }

        switch (msg.what)
        {
            // Same steps as the tick timeout: detach from the patch, show the warning text, and
            // enable the reconnect button.
            case 1:
                if (targetDevice != null) {
                    unregisterDeviceListener(targetDevice);
                }
                if (statusText != null) {
                    statusText.setText(getResources().getString(R.string.device_status_check_warning_message));
                }
                if (reconnectButtonLayout != null) {
                    reconnectButtonLayout.setBackground(getResources().getDrawable(R.mipmap.button_nomal));
                    DebouncedClickListener.setOnClickListeners(clickListener, reconnectButtonLayout);
                }
                break;

            // Closes the double-press window and hides the exit toast if one is showing.
            case 3:
                backPressCount = 0;
                if (exitToast != null)
                {
                    exitToast.cancel();
                }
                break;

            // Each tick moves every visible loading icon one frame, cycling phase 0 to 1 to 2 and
            // back to 0; icons that are hidden keep their last image.
            case 2: {
                elapsedTicks++;
                switch (animationPhase) {
                    case 0:
                        if (ecgCheckIcon != null && ecgCheckIcon.getVisibility() == View.VISIBLE) {
                            ecgCheckIcon.setImageResource(R.mipmap.loading_ain2);
                        }
                        if (deviceConnectingIcon != null && deviceConnectingIcon.getVisibility() == View.VISIBLE) {
                            deviceConnectingIcon.setImageResource(R.mipmap.loading_ain2);
                        }
                        if (batteryCheckIcon != null && batteryCheckIcon.getVisibility() == View.VISIBLE) {
                            batteryCheckIcon.setImageResource(R.mipmap.loading_ain2);
                        }
                        animationPhase = 1;
                        break;
                    case 1:
                        if (ecgCheckIcon != null && ecgCheckIcon.getVisibility() == View.VISIBLE) {
                            ecgCheckIcon.setImageResource(R.mipmap.loading_ain3);
                        }
                        if (batteryCheckIcon != null && batteryCheckIcon.getVisibility() == View.VISIBLE) {
                            batteryCheckIcon.setImageResource(R.mipmap.loading_ain3);
                        }
                        if (deviceConnectingIcon != null && deviceConnectingIcon.getVisibility() == View.VISIBLE) {
                            deviceConnectingIcon.setImageResource(R.mipmap.loading_ain3);
                        }
                        animationPhase = 2;
                        break;
                    case 2:
                        if (ecgCheckIcon != null && ecgCheckIcon.getVisibility() == View.VISIBLE) {
                            ecgCheckIcon.setImageResource(R.mipmap.loading_ain1);
                        }
                        if (batteryCheckIcon != null && batteryCheckIcon.getVisibility() == View.VISIBLE) {
                            batteryCheckIcon.setImageResource(R.mipmap.loading_ain1);
                        }
                        if (deviceConnectingIcon != null && deviceConnectingIcon.getVisibility() == View.VISIBLE) {
                            deviceConnectingIcon.setImageResource(R.mipmap.loading_ain1);
                        }
                        animationPhase = 0;
                        break;
                }
                // 30*2 ticks at 500 ms each is 30 seconds; on that tick the method breaks before
                // rescheduling, so ticking stops and the reconnect button becomes active. For
                // example tick 59 reschedules, tick 60 shows the warning.
                if ( elapsedTicks == (30*2)) {
                    if (targetDevice != null) {
                        unregisterDeviceListener(targetDevice);
                    }
                    if (statusText != null) {
                        statusText.setText(getResources().getString(R.string.device_status_check_warning_message));
                    }
                    if (reconnectButtonLayout != null) {
                        reconnectButtonLayout.setBackground(getResources().getDrawable(R.mipmap.button_nomal));
                        DebouncedClickListener.setOnClickListeners(clickListener, reconnectButtonLayout);
                    }
                    break;
                }
                // Replaces any pending tick, so there is at most one tick in the queue.
                scheduleMessage(2, null, 500);
                break;
            }
        }
    }


    /**
     * Replaces this screen with the patch connection screen; finish() keeps back from returning
     * here.
     */
    public final void openDeviceConnectView()
    {
        Intent intent = new Intent(PatchStatusCheck.this, PatchDeviceConnectView.class);
        startActivity(intent);
        finish();
    }

    /**
     * Builds a bracketed prefix from the category and the message, then initialises LogInitializer
     * with the application context.
     */
    public final void logWithCategory(String logMode, int logCategory, String message)
    {
        // Categories outside 0 to 7 leave prefix null; for example category 7 with message "x"
        // gives "[Measurement_Status]x".
        String prefix = null;
        switch (logCategory) {
            case 1:
                prefix = "[Connection]" + message;
                break;
            case 5:
                prefix = "[MC100_Battery]" + message;
                break;
            case 2:
                prefix = "[Patch_lead]" + message;
                break;
            case 4:
                prefix = "[Record_Info]" + message;
                break;
            case 7:
                prefix = "[Measurement_Status]" + message;
                break;
            case 3:
                prefix = "[Bio_Info]" + message;
                break;
            case 0:
                prefix = "[SBattery]" + message;
                break;
            case 6:
                prefix = "[Message]" + message;
                break;
        }
        LogInitializer.init(appContext);
    }

    /**
     * Keeps at most one pending message per id by removing the old one before sending; after
     * release() the handler is null and nothing is sent. Always returns 1.
     */
    public final int scheduleMessage(int msgID, Object obj, long delay)
    {
        if (handler != null)
        {
            handler.removeMessages(msgID);
            Message msg = Message.obtain(handler, msgID, obj);
            handler.sendMessageDelayed(msg, delay);
        }

        return 1;
    }

    /**
     * Persists six measurement fields to their own files; the two numeric IDs are stored as
     * decimal strings, the rest as given. Later screens and the start button read these files, for
     * example the measurement code.
     */
    public static void saveMeasurementInfo (PatchStatusCheck host, MeasurementInfo info)
    {
        FileManager.getInstance(host.appContext).setFile(FileUtils.getRequestUserIdPath(host.appContext), String.valueOf(info.reviewerUserId));
        FileManager.getInstance(host.appContext).setFile(FileUtils.getOrganizationIdPath(host.appContext), String.valueOf(info.organizationId));
        FileManager.getInstance(host.appContext).setFile(FileUtils.getDeviceIdPath(host.appContext), info.deviceCode);
        FileManager.getInstance(host.appContext).setFile(FileUtils.getMeasurementCodePath(host.appContext), info.measurementCode);
        FileManager.getInstance(host.appContext).setFile(FileUtils.getStartTimePath(host.appContext), info.startDateTime);
        FileManager.getInstance(host.appContext).setFile(FileUtils.getEndTimePath(host.appContext), info.endDateTime);
    }


    /*** events -------------------------------------------------------------------------------------------------------------------*/

    public DebouncedClickListener clickListener = new DebouncedClickListener(1000)
    {
        // Debounced to one click per 1000 ms, so a double tap does not send two start requests or
        // open two screens.
        @Override
        public void onDebouncedClick(View v)
        {
            int id = v.getId();
            switch (id) {

                // Reconnect: stop status events, detach from the patch and clear its controller,
                // broadcast no target, delete the "firstConnection" marker under the external
                // config path, then open the connection screen.
                case R.id.device_connect_again_btn:
                    //기기연결
                    if ( IpcWrapper.instance != null ) {
                        IpcWrapper.instance.removeStatusListener(stateListener);
                    }
                    // Called even when targetDevice is null; unregisterDeviceListener returns at
                    // once in that case.
                    unregisterDeviceListener(targetDevice);

                    PatchController controller = null;
                    if ((deviceManager != null) && (targetDevice != null))
                    {
                        controller = deviceManager.getControllerFor(targetDevice);
                    }

                    if ( controller != null ) {
                        controller.clear();
                    }

                    broadcastTargetChanged(null);

                    FileUtils.deleteFile(FileUtils.externalDir + "mobiCARE/config/" + "firstConnection");
                    openDeviceConnectView();
                    break;

                // The click listener is attached in onCreate, so this three-flag check is what
                // keeps start inert until the checks pass; otherwise the click does nothing.
                case R.id.measurement_start_btn:
                    // HOLTER 측정 시작하기 ----------------------------------------------------------------------------
                    if ( (ecgReady == true) && (batteryReady == true) && (connectionReady == true) ) {

                        CReqUpdatePatientMeasurementInfoStatusForPatient request;
                        boolean isNetwork = NetworkUtil.isNetworkAvailable(appContext);

                        if ( isNetwork == true ) {
                            String measurementCode  = FileManager.getInstance(appContext).getFile(FileUtils.getMeasurementCodePath(appContext));
                            // When the stored code equals this fixed literal, no server request is
                            // made: the manager is handed over and MainActivity opens directly.
                            if ( measurementCode.equals("AAAAAA") ) {
                                ownsManager = false;
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.VALUE, "measurement start");
                                bundle.putString("start_date", DateUtils.getCurrentDateTime());
                                PatchManager deviceManager = PatchManager.getInstance(appContext);
                                FirebaseAnalytics analytics = deviceManager.analytics;
                                if ( analytics != null) analytics.logEvent("measurement_start", bundle);

                                Intent intent = new Intent(PatchStatusCheck.this, MainActivity.class);
                                intent.putExtra("intent_extra_btscan", false);
                                startActivity(intent);
                                finish();
                                break;
                            }
                            else {
                                // start request
                                String startTime = null;
                                // The start time is one minute after the recorder's first
                                // timestamp when that timestamp is positive, and otherwise the
                                // result of getOneMinuteLaterString(0L); a null lastPacket takes
                                // the same fallback.
                                if ( lastPacket != null ) {
                                    EcgRecorder ecgRecorder = (EcgRecorder)lastPacket;
                                    if ( ecgRecorder.firstTime > 0 ) {
                                        startTime = DateUtils.getOneMinuteLaterString(ecgRecorder.firstTime);
                                        Logger.debug(TAG, "[Debug] getFirstTimeMS() start time = " + startTime);
                                    }
                                    else {
                                        startTime = DateUtils.getOneMinuteLaterString(0L);
                                        Logger.debug(TAG, "[Debug] start time = " + startTime);
                                    }
                                }
                                else {
                                    startTime = DateUtils.getOneMinuteLaterString(0L);
                                    Logger.debug(TAG, "[Debug] start time = " + startTime);
                                }

                                // Status 1 is sent with the computed start time; the reply is
                                // handled in connectionCallback.
                                request = new CReqUpdatePatientMeasurementInfoStatusForPatient(measurementCode, 1, startTime);

                                // The start time is saved both as text and in milliseconds before
                                // the request is sent, so the files hold it even if the request
                                // then fails.
                                FileManager.getInstance(appContext).setFile(FileUtils.getStartTimePath(appContext), startTime);
                                FileManager.getInstance(appContext).setFile(FileUtils.getStartTimeMsPath(appContext), String.valueOf(DateUtils.getDateInMillis(startTime)));

                                // Without a request manager no reply can arrive, so the failure
                                // view is shown at once.
                                if ( requestManager != null ) {
                                    requestManager.updatePatientMeasurementStatus(request);
                                }
                                else {
                                    showUpdateFailure();
                                }
                            }
                        }
                        else {
                            // With no network nothing is sent and the check state is kept, so the
                            // user can press start again.
                            showWarningDialog(getResources().getString(R.string.check_network_warning_without_finish));
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Detaches from the patch, shows a fixed failure message, and makes the reconnect button
     * active so the user can restart the connection.
     */
    public final void showUpdateFailure ()
    {
       if (targetDevice != null)
       {
           unregisterDeviceListener(targetDevice);
       }

       if (statusText != null)
       {
           statusText.setText("Measurement status update failed.");
       }

       if (reconnectButtonLayout != null)
       {
           reconnectButtonLayout.setBackground(getResources().getDrawable(R.mipmap.button_nomal));
           DebouncedClickListener.setOnClickListeners(clickListener, reconnectButtonLayout);
       }
   }

    /**
     * Does nothing unless all three flags are true; the first call with all set stops the tick,
     * which also cancels the 30 second timeout.
     */
    public static void enableStartIfReady(PatchStatusCheck host) {
        if (!host.connectionReady || !host.batteryReady || !host.ecgReady) {
            return;
        }
        // Removing message 2 freezes the loading icons on their current frame and prevents the
        // timeout warning from appearing after the checks have passed.
        if (host.handler != null) {
            host.handler.removeMessages(2);
        }
        // Swaps in the active button background and re-attaches the debounced click listener to
        // the start button.
        if (host.startButtonLayout != null) {
            host.startButtonLayout.setBackground(host.getResources().getDrawable(R.mipmap.button_nomal));
            DebouncedClickListener.setOnClickListeners(host.clickListener, host.startButtonLayout);
        }
    }

    /**
     * Tells every PacketListener the current target, or null when detaching; an exception from one
     * listener is logged and the loop goes on to the next.
     */
    public final void broadcastTargetChanged(PatchDevice device)
    {
        synchronized (listeners)
        {
            for (PacketListener listener : listeners)
            {
                try
                {
                    // For a null device the log shows "null"; otherwise it reads deviceInfo.name,
                    // and an exception there is caught by the same try and skips that listener's
                    // onPacket call.
                    Logger.error(TAG, "broadcastTargetDeviceChanged " + (device == null ? null : device.deviceInfo.name));
                    listener.onPacket(device);
                }
                catch (Exception ex)
                {
                    Logger.error(TAG, ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Binds this screen to a patch: records it as the target, maps it to its controller in the
     * manager, subscribes to its events, adds a status listener when it is a BeatSettings, and
     * broadcasts the change.
     */
    public void setTargetDevice(PatchDevice data, PatchController controller)
    {
        try
        {
            // If data is null this throws before targetDevice is assigned; the exception is
            // printed and the steps after the try still run with the previous target.
            Logger.error(TAG, "Target Changed: " + data.getDeviceId());
            targetDevice = data;

            // The manager keeps this device to controller mapping, and getControllerFor later uses
            // it on back press and reconnect to clear the controller.
            deviceManager.controllers.put(targetDevice, controller);

            targetDevice.updateListeners.add(deviceEventListener);
        }
        catch (Exception jex)
        {
            jex.printStackTrace();
        }

        // Only devices that also implement BeatSettings get a PatchStatusListener, installed
        // through the Device interface.
        if (data instanceof BeatSettings)
        {
            PatchStatusListener statusListener = new PatchStatusListener(this);
            ((Device)data).setStatusListener(statusListener);
        }

        // Broadcasts whatever targetDevice holds after the try block.
        broadcastTargetChanged(targetDevice);
    }

    /**
     * A null message shows nothing; an existing dialog is reused with the new text, and a new one
     * is created only after onStopped has cleared the old one.
     */
    public final void showWarningDialog(String warningMsg)
    {
        if (warningMsg == null) return;
        if (warningDialog == null) {
            warningDialog = new OneButtonDialog(this, dialogListener);
        }
        if (warningDialog != null)
        {
            warningDialog.message = warningMsg;
            warningDialog.buttonText = getResources().getString(R.string.button_ok);
            warningDialog.show();
        }
    }
}

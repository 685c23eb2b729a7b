/*
 * Runs the screen where a measurement code is entered and a nearby patch device is found over
 * Bluetooth and accepted. Opening the screen checks Bluetooth, GPS location, overlay permission
 * and network in that order. A dialog explains the first check that fails, and pendingAction
 * records which settings screen to open. Submitting a code starts a 15-second timeout, then either
 * asks the server for measurement info or, for the code "AAAAAA", scans at once. Results reach
 * onResult and onProgress, and devices found by discovery reach onDeviceFound, which matches the
 * id against the server's device code or the stored device_id.txt. A match enables the connect
 * button, which clears local storage and moves on to the status check screen.
 */
package com.zenrenor.mpatchandroidapp.scan;

import android.animation.Animator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.file.FileManager;
import app.storage.file.MessageHandler;
import app.storage.file.Logger;
import app.storage.file.FileUtils;
import app.storage.file.MessageHandler2;
import app.activity.ConnectionListener;
import app.activity.DebouncedClickListener;
import app.activity.FileLogger;
import app.ui.dialog.ApkUpdateDialog;
import app.ui.dialog.DialogListener;
import app.ui.dialog.OneButtonDialog;
import app.server.ui.NetworkUtil;
import app.bluetooth.BluetoothScanner;
import app.bluetooth.VersionCheckListener;
import app.network.ServerApiInterface;
import app.measure.ApplicationVersion;
import app.measure.MeasurementInfo;
import app.measure.ResultCallback;
import app.storage.StoragePaths;
import app.ble.patch.PatchDevice;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectPatientMeasurementInfoPatient;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the listener for server results, dialogs, the code field, touches and the scan
 * animation. The timeout handler, the dialogs and the broadcast receiver all call back into this
 * same instance and share its fields.
 */
public class PatchDeviceConnectView extends Activity
        implements MessageHandler, ResultCallback, ConnectionListener, TextView.OnEditorActionListener, Animator.AnimatorListener, View.OnFocusChangeListener, View.OnTouchListener {
    private static String CLASS_NAME = "PatchDeviceConnectView";
    public Context appContext = null;
    /**
     * Carries only the what=1 device-wait timeout. It is posted by submitMeasurementCode and
     * removed on connection, on failure callbacks, on exit and in onDestroy.
     */
    public MessageHandler2 handler = null;
    public OneButtonDialog connectDialog = null;
    public ApkUpdateDialog promptDialog = null;
    /**
     * Shared server client from getInstance(). onCreate sets its listener to this activity, so
     * selectPatientMeasurementInfo results come back through onResult and onProgress.
     */
    public ServerApiInterface connectionManager = null;
    /**
     * Created with this activity. startScan and stopScan are driven by submitMeasurementCode,
     * onResult, the timeout and onDeviceConnected.
     */
    public BluetoothScanner scanHelper = null;
    public ApplicationVersion versionInfo = null;
    /**
     * Filled from server results in onResult. When it is non-null, onDeviceFound accepts only the
     * device whose id equals its deviceCode. When it is null, the "AAAAAA" rules apply.
     */
    public MeasurementInfo measurementInfo = null;
    public InputMethodManager inputMethodManager = null;
    public LinearLayout touchLayout = null;
    public LinearLayout animationLayout = null;
    public TextView statusMessage = null;
    public EditText measurementCodeEdit = null;
    public LottieAnimationView scanAnimation = null;
    public LinearLayout connectButton = null;
    public ImageView searchButton = null;

    public TextView searchTitle = null;
    public TextView connectStatusTitle = null;
    public TextView connectionTitle = null;

    // 101: bluetooth, 102: location, 103: network, 104: overlay permission
    public int pendingAction = 0;

    /**
     * Handles the single-button warning dialog that verifyPrerequisites and onProgress show. Its
     * OK event goes to whichever action pendingAction names at that moment.
     */
    public DialogListener connectDialogListener = new DialogListener() {
        @Override
        public int onStarted() {
            return 0;
        }

        @Override
        public int onStopped() {
            // Clears and drops the dialog when it stops, so the next showConnectDialog builds a
            // fresh one.
            if (connectDialog != null) {
                connectDialog.clearFields();
                connectDialog = null;
            }
            return 0;
        }

        @Override
        public int onBackPressed() {
            if (connectDialog != null) connectDialog.cancel();
            return 0;
        }

        @Override
        public int onButtonClick(int buttonEvent) {
            Logger.info(CLASS_NAME, "IDialogInterface - onDialogBtnEvent(), [event:" + buttonEvent + "]");
            // Event 2 is the dialog's button. Each branch resets pendingAction to 0 before acting,
            // so a later dialog with no pending action does nothing but close. For example,
            // pendingAction 102 closes the dialog and opens the location settings screen; 103 only
            // closes it.
            if (buttonEvent == 2) {
                if ( connectDialog != null ) connectDialog.cancel();
                if ( pendingAction == 101 ) {
                    pendingAction = 0;
                    requestEnableBluetooth();
                    return 0;
                }
                else if ( pendingAction == 102 ) {
                    pendingAction = 0;
                    openLocationSettings();
                    return 0;
                }
                else if ( pendingAction == 103 ) {
                    pendingAction = 0;
                    return 0;
                }
                else if ( pendingAction == 104 ) {
                    pendingAction = 0;
                    requestOverlayPermission();
                }
            }
            return 0;
        }
    };

    /**
     * Handles the update prompt raised when the remote version code is higher than this build's.
     * Both of its buttons end this activity.
     */
    public DialogListener promptDialogListener = new DialogListener() {
        @Override
        public int onStarted() {
            return 0;
        }

        @Override
        public int onStopped() {
            // Detaches the listener and button references before dropping the dialog, so a stopped
            // dialog holds no path back to this activity.
            if (promptDialog != null) {
                promptDialog.listener = null;
                promptDialog.cancelButton = null;
                promptDialog.okButton = null;
                promptDialog = null;
            }
            return 0;
        }

        @Override
        public int onBackPressed() {
            if (promptDialog != null) promptDialog.cancel();
            return 0;
        }

        @Override
        public int onButtonClick(int event)
        {	// 1: cancel, 3: download
            Logger.info(CLASS_NAME, "IDialogInterface - onDialogBtnEvent(), [event:"+event+"]");
            // Cancel closes the dialog and this screen. Download opens the app's store page by
            // package id and then closes this screen, so the user goes on from the store.
            switch (event) {
                case 1:
                    if (promptDialog != null) promptDialog.cancel();
                    finish();
                    return 0;
                case 3:
                    if ( promptDialog != null ) {
                        promptDialog.dismiss();
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zenrenor.mpatchandroidapp"));
                    startActivity(intent);
                    finish();
                    break;
            }

            return 0;
        }
    };

    /**
     * Delegates to showPromptDialog; versionName is not used.
     */
    public static void showUpdateDialog(PatchDeviceConnectView view, String versionName) {
        view.showPromptDialog();
    }

    /**
     * A null message shows nothing. The dialog is created lazily and reused while it lives.
     * Message and button text are set on its fields before show() so they appear on the first
     * display.
     */
    public final void showConnectDialog(String message) {
        if ( message == null ) return;

        if ( this.connectDialog == null ) this.connectDialog = new OneButtonDialog(this, this.connectDialogListener);
        if ( this.connectDialog != null ) {
            this.connectDialog.message = message;
            String buttonName = getResources().getString(R.string.button_ok);
            this.connectDialog.buttonText = buttonName;
            this.connectDialog.show();
        }
    }

    /**
     * Creates the update dialog on first use and shows it. Calling again while it exists reuses
     * the same instance.
     */
    public final void showPromptDialog() {
        if ( this.promptDialog == null ) this.promptDialog = new ApkUpdateDialog(this, this.promptDialogListener);
        if ( this.promptDialog != null ) this.promptDialog.show();
    }

    public final void requestEnableBluetooth() {
        // Enables Bluetooth.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 101 matches the pendingAction value for Bluetooth, and onActivityResult
        // uses it to re-run the checks after the system prompt closes.
        startActivityForResult(enableBtIntent, 101);
    }

    public final void openLocationSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Code 102 brings control back to onActivityResult, which checks again whether GPS is now
        // on.
        startActivityForResult(settingsIntent, 102);
    }

    public final void requestOverlayPermission() {
        // The package: URI opens the overlay permission page for this app only; the result arrives
        // with request code 104.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 104);
    }

    /**
     * Receives messages from the handler. The only handled case is the 15-second wait timeout.
     */
    @Override
    public void handleMessage(Message msg)
    {
        if (msg == null) {
            Logger.error(CLASS_NAME, "handleMessage - msg is null...");
            return;
        }

        switch(msg.what) {
            case 1: // device waiting time out
                // Timeout means no matching device was accepted in time. Scanning stops and the
                // generic failure text replaces the animation through showErrorMessage(null).
                if ( this.scanHelper != null ) this.scanHelper.stopScan();
                showErrorMessage(null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.error(CLASS_NAME, "onActivityResult " + requestCode + " resultCode " + resultCode);
        // Only the Bluetooth and location requests re-run verifyPrerequisites. Any other request
        // code, including 104, is ignored here.
        switch (requestCode) {
            case 101:
                verifyPrerequisites();
                break;
            case 102:
                verifyPrerequisites();
                break;
            default:
                break;
        }
    }

    /**
     * Counts loop repeats only after a device is connected, since scanning becomes true in
     * onDeviceConnected. The looping animation is hidden on the second repeat, so the success
     * state shows briefly before the indicator goes away.
     */
    @Override
    public void onAnimationRepeat(Animator animation) {
        if ( scanning ) {
            animationRepeatCount++;
            if (animationRepeatCount == 2) {
                if (scanAnimation != null) {
                    if (scanAnimation.isAnimating())
                        scanAnimation.cancelAnimation();
                    scanAnimation.setVisibility(View.INVISIBLE);
                }
                if (animationLayout != null)
                    animationLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    public static boolean checkPrerequisites(PatchDeviceConnectView view) {
        return view.verifyPrerequisites();
    }

    /**
     * Returns true only when every check passes. Each failing stage stores its code in
     * pendingAction and shows its warning. Only the first failure is reported, so a device with
     * both Bluetooth and GPS off sees the Bluetooth warning first and the location one after
     * returning from settings.
     */
    public final boolean verifyPrerequisites() {
        boolean retVal = false;

        boolean status = false;
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if ( bluetoothManager != null ) {
            final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if ( bluetoothAdapter != null ) {
                if ( bluetoothAdapter.isEnabled() ) {
                    status = true;
                }
            }
        }

        // Bluetooth must be enabled
        if ( status ) {
            // Reset so that a missing LocationManager counts as location being off.
            status = false;
            LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if ( locationManager != null ) {
                // Only the GPS provider is accepted; network-based location alone does not pass
                // this check.
                status = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            if ( status ) {
                // overlay permission is checked on Api >= 23
                status = false;
                // Below API 23 the overlay permission is granted at install, so status becomes
                // true without asking.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if(!Settings.canDrawOverlays(this.appContext)){
                        status = false;
                        Logger.debug(CLASS_NAME, "check overlay app permission false");
                    } else{
                        status = true;
                        Logger.debug(CLASS_NAME, "check overlay app permission true");

                    }
                }else{
                    status = true;
                }
                if(status){
                    // Network is checked last. Failing it sets 103, whose dialog button only
                    // closes the dialog, and the result stays false.
                    if ( NetworkUtil.isNetworkAvailable(this.appContext) ) retVal = true;
                    else {
                        // show network status warning
                        this.pendingAction = 103;
                        this.showConnectDialog(getResources().getString(R.string.check_network_warning_without_finish));
                    }
                }else{
                    this.pendingAction = 104;
                    this.showConnectDialog(getResources().getString(R.string.overlay_app_disable_warning));
                }

            }
            else {
                // show location status warning
                this.pendingAction = 102;
                this.showConnectDialog(getResources().getString(R.string.loaction_disable_warning));
            }
        }
        else {
            // show Bluetooth status warning
            this.pendingAction = 101;
            this.showConnectDialog(getResources().getString(R.string.bluetooth_disable_warning));
        }

        // Callers such as the button listener proceed only on true. onCreate ignores the result
        // and relies on the dialogs shown here.
        return retVal;
    }

    /**
     * Recursively empties the directory at path. Subdirectories named "config" are not entered,
     * and files named "info" are kept at every depth. The directory itself is removed unless its
     * name is "config" or the top-level root name. Any exception ends the pass without a report.
     */
    public static void clearDirectory(String path) {
        try {
            File dir = new File(path);
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        // A "config" subdirectory is skipped entirely, so none of its contents are
                        // removed by the recursion.
                        if ( !(child.getName().equals("config")) ) {
                            clearDirectory(child.getPath());
                        }
                    } else {
                        if (!child.getName().equals("info")) {
                            child.delete();
                        }
                    }
                }
            }

            // File.delete only removes empty directories. A directory that still holds an "info"
            // file therefore stays in place even when it is not excluded by name.
            if ( !(dir.getName().equals("config")) && !(dir.getName().equals("mobiCARE")) ) {
                dir.delete();
            }

            Logger.error("PatchDeviceConnectView", "mobiCARE/config/time & lastECGTime file remove");
            // These two files in the config directory are deleted on every call, including each
            // recursive call, even though the recursion does not enter config folders.
            FileUtils.deleteFile(StoragePaths.configDir+"ecgLastTime");
            FileUtils.deleteFile(StoragePaths.configDir+"time");


        } catch (Exception e) {
        }
    }

    /**
     * Wires the shared server client, scanner, views and listeners, then seeds device_id.txt if it
     * is missing. Remote config is fetched only when online, and the discovery receiver is
     * registered before the prerequisite check runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.patch_connection_view);

        // The application context is kept for file, network and overlay checks and for starting
        // the installer, and is released in onDestroy.
        this.appContext = getApplicationContext();
        this.pendingAction = 0;

        // server communications
        if ( this.handler == null ) this.handler = new MessageHandler2(this);
        if ( this.connectionManager == null ) this.connectionManager = ServerApiInterface.getInstance();
        if ( this.connectionManager != null ) this.connectionManager.listener = this;
        // Each guard only creates a helper when the field is still null, so a field set before
        // onCreate is kept.
        if (scanHelper == null) scanHelper = new BluetoothScanner(this);

        this.inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        // UI
        this.touchLayout = (LinearLayout) findViewById(R.id.touch);
        this.animationLayout = (LinearLayout) findViewById(R.id.animation_btscan_layout);
        this.statusMessage = (TextView) findViewById(R.id.device_connect_status_msg);
        this.measurementCodeEdit = (EditText) findViewById(R.id.measurement_code_edit);
        this.connectButton = (LinearLayout) findViewById(R.id.device_connect_btn);
        this.searchTitle = (TextView) findViewById(R.id.device_search_title);
        this.connectStatusTitle = (TextView) findViewById(R.id.device_connect_status_title);
        this.searchButton = (ImageView) findViewById(R.id.search_btn);
        this.connectionTitle = (TextView) findViewById(R.id.device_connection_title);

        // Only the search button is wired now. The connect button gets its click listener in
        // onDeviceConnected, so it does nothing until a device is accepted.
        DebouncedClickListener.setOnClickListeners(this.debouncedClickListener, this.searchButton);
        this.measurementCodeEdit.setOnEditorActionListener(this);
        this.measurementCodeEdit.setOnFocusChangeListener(this);

        // animation
        this.scanAnimation = (LottieAnimationView) findViewById(R.id.animation_btscan);
        this.scanAnimation.setAnimation("animation_btscan.json");
        this.scanAnimation.addAnimatorListener(this);
        // The scan animation loops until it is cancelled, and stays invisible until a code is
        // submitted.
        this.scanAnimation.loop(true);
        this.scanAnimation.setVisibility(View.INVISIBLE);

        this.animationLayout = (LinearLayout) findViewById(R.id.animation_btscan_layout);
        this.animationLayout.setVisibility(View.INVISIBLE);

        this.touchLayout.setOnTouchListener(this);

        // Writes a default id only when the file is absent, so an existing value is never
        // overwritten. onDeviceFound reads this file for the "AAAAAA" path.
        if(!FileUtils.fileExists(StoragePaths.configDir + "device_id.txt")){
            FileUtils.writeFile(StoragePaths.configDir + "device_id.txt", "29309", false);
        }


        // Remote config is skipped offline. The version check then never runs for this launch.
        if ( NetworkUtil.isNetworkAvailable(appContext) ) {
            // Firebase Remote Config: developer mode, defaults from XML, then fetch
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(true).build());
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
            // cache expiration in seconds
            // The fetch result reaches VersionCheckListener bound to this activity.
            remoteConfig.fetch(3600L).addOnCompleteListener(this, new VersionCheckListener(this, remoteConfig));
        }

        // Receives classic discovery results. onDestroy unregisters this receiver, so every
        // onCreate registration has a matching removal.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        registerReceiver(deviceFoundReceiver, filter);

        // Runs the checks on open so any missing setting is reported at once.
        verifyPrerequisites();
    }

    /**
     * Unregisters the receiver and removes the pending timeout first, so no late callback touches
     * views that are about to be cleared. Scanning and the animation are stopped before their
     * references are dropped.
     */
    @Override
    public void onDestroy(){
        unregisterReceiver(deviceFoundReceiver);

        if ( this.handler != null ) this.handler.removeMessages(1);

        this.inputMethodManager = null;

        if ( this.scanHelper != null ) this.scanHelper.stopScan();
        this.scanHelper = null;
        this.animationLayout = null;
        this.statusMessage = null;
        this.measurementCodeEdit = null;
        if ( this.scanAnimation != null ) this.scanAnimation.cancelAnimation();
        this.touchLayout = null;

        this.scanAnimation = null;
        this.animationLayout = null;
        this.connectButton = null;
        this.searchButton = null;
        this.searchTitle = null;
        this.connectStatusTitle = null;
        this.connectionTitle = null;

        if ( this.handler != null ) this.handler = null;

        this.appContext = null;

        System.gc();

        super.onDestroy();
    }

    /**
     * The IME Done action on the code field submits the code directly. Unlike the search button,
     * this path does not re-run verifyPrerequisites.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v.getId() == R.id.measurement_code_edit) {
            if ( actionId == EditorInfo.IME_ACTION_DONE ) {
                this.submitMeasurementCode();
            }
        }

        // Returning false leaves the action unconsumed, so the editor's default handling for Done
        // still runs.
        return false;
    }

    /**
     * Focusing the code field recolors the two titles to highlight the search step over the
     * connect step. onDeviceConnected reverses the colors.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.measurement_code_edit) {
            if ( hasFocus ) {
                if ( this.connectStatusTitle != null ) this.connectStatusTitle.setTextColor(this.getResources().getColor(R.color.main_color_666666));
                if ( this.searchTitle != null ) this.searchTitle.setTextColor(this.getResources().getColor(R.color.main_color_20aa97));
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();

    }

    @Override
    public void onResume(){
        super.onResume();

    }

    /**
     * Touching the background hides the soft keyboard of the code field. Returning false lets the
     * touch continue to other handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if ( this.inputMethodManager != null ) {
            if ( this.measurementCodeEdit != null ) this.inputMethodManager.hideSoftInputFromWindow(this.measurementCodeEdit.getWindowToken(), 0);
        }
        return false;
    }

    /**
     * Restarts the 15-second timeout, resets the connected state, validates the code and stores
     * it. It then either asks the server for the measurement or starts scanning. It returns false
     * only on a validation error, in which case the timeout just posted is removed again.
     */
    public final boolean submitMeasurementCode() {
        if (this.handler != null)
            this.handler.removeMessages(1);

        // Removing before posting keeps at most one timeout pending, so repeated submits do not
        // stack timers.
        if (this.handler != null) {
            this.handler.removeMessages(1);
            // device waiting time out after 15 seconds
            Message timerMsg = Message.obtain(this.handler, 1, null);
            this.handler.sendMessageDelayed(timerMsg, 15000L);
        }
        // Clears any previous connection so onAnimationRepeat does not hide the new scan
        // animation.
        this.scanning = false;
        this.animationRepeatCount = 0;

        this.statusMessage.setText("");

        String measurementCode = this.measurementCodeEdit.getText().toString();
        // An empty code fails validation and shows the invalid-code message. A 41-character code
        // fails the length check below; 40 characters pass.
        if ( measurementCode.isEmpty() ) {
            if (this.handler != null) this.handler.removeMessages(1);
            showErrorMessage(this.getResources().getString(R.string.device_search_status_connect_fail_measurement_code_is_not_valid));
            return false;
        }
        if ( measurementCode.length() > 40 ) {
            if (this.handler != null) this.handler.removeMessages(1);
            showErrorMessage(this.getResources().getString(R.string.device_search_status_connect_fail_over_length));
            return false;
        }

        if (this.scanAnimation != null) {
            this.scanAnimation.setVisibility(View.VISIBLE);
            this.scanAnimation.playAnimation();
        }

        if (this.animationLayout != null)
            this.animationLayout.setVisibility(View.VISIBLE);

        // The code is saved before the lookup, so it is on file even if the server call then
        // fails.
        FileManager.getInstance(this.appContext).setFile(FileUtils.getMeasurementCodePath(this.appContext), measurementCode);

        // "AAAAAA" skips the server lookup and scans directly
        if ( !measurementCode.equals("AAAAAA") ) {
            // The server answer comes back through onResult or onProgress with what=1, which
            // either starts the scan or reports an error.
            CReqSelectPatientMeasurementInfoPatient connectionInfo = new CReqSelectPatientMeasurementInfoPatient(0L, measurementCode);
            this.connectionManager.selectPatientMeasurementInfo(connectionInfo);
        } else {
            if (this.scanHelper != null) this.scanHelper.startScan();
        }

        return true;
    }

    /**
     * A null message falls back to the generic connect-failure text. Each error path turns the
     * status red and hides the scan animation and its layout.
     */
    public void showErrorMessage(String message) {
        this.statusMessage.setTextColor(this.getResources().getColor(R.color.text_warning_error_color));
        if ( message == null ) this.statusMessage.setText(this.getResources().getString(R.string.device_search_status_connect_fail_message));
        else this.statusMessage.setText(message);
        if (this.scanAnimation != null) {
            if (this.scanAnimation.isAnimating())
                this.scanAnimation.cancelAnimation();
            this.scanAnimation.setVisibility(View.INVISIBLE);
        }
        if (this.animationLayout != null)
            this.animationLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Appends the numeric code to the generic failure text, e.g. code 6 gives that text followed
     * by " [6]".
     */
    public void showErrorCode(int code) {
        this.statusMessage.setTextColor(this.getResources().getColor(R.color.text_warning_error_color));
        this.statusMessage.setText(this.getResources().getString(R.string.device_search_status_connect_fail_message)+" ["+code+"]");
        if (this.scanAnimation != null) {
            if (this.scanAnimation.isAnimating())
                this.scanAnimation.cancelAnimation();
            this.scanAnimation.setVisibility(View.INVISIBLE);
        }
        if (this.animationLayout != null)
            this.animationLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Unlike showErrorMessage, a null message is ignored and nothing on screen changes.
     */
    public void showErrorText(String message) {
        if ( message == null ) return;
        this.statusMessage.setTextColor(this.getResources().getColor(R.color.text_warning_error_color));
        this.statusMessage.setText(message);

        if (this.scanAnimation != null) {
            if (this.scanAnimation.isAnimating())
                this.scanAnimation.cancelAnimation();
            this.scanAnimation.setVisibility(View.INVISIBLE);
        }
        if (this.animationLayout != null)
            this.animationLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Accepts a device: stops scanning, stores its id, cancels the timeout and switches the screen
     * to the connected state. It also arms the connect button.
     */
    public final void onDeviceConnected(int deviceId) {
        if ( this.scanHelper != null ) this.scanHelper.stopScan();

        // The id is stored as its decimal text, e.g. 48 is written as "48".
        FileManager.getInstance(this.appContext).setFile(FileUtils.getDeviceIdPath(this.appContext), "" + deviceId);

        // Setting scanning true lets onAnimationRepeat hide the animation on its second repeat
        // from now, since the count starts again at 0.
        this.scanning = true;
        this.animationRepeatCount = 0;
        if (this.handler != null)
            this.handler.removeMessages(1);
        if ( this.connectStatusTitle != null ) this.connectStatusTitle.setTextColor(this.getResources().getColor(R.color.main_color_20aa97));
        if ( this.searchTitle != null ) this.searchTitle.setTextColor(this.getResources().getColor(R.color.main_color_666666));
        if ( statusMessage != null ) {
            statusMessage.setTextColor(this.getResources().getColor(R.color.main_color_666666));
            statusMessage.setText(String.format(this.getResources().getString(R.string.device_search_status_connected_message), String.valueOf(deviceId)));
        }
        if ( this.connectionTitle != null ) this.connectionTitle.setText("mobiCARE-MC100 "+String.valueOf(deviceId));
        // Attaching the debounced listener here is what makes the connect button usable. Before a
        // device is accepted it has no click handler.
        if ( this.connectButton != null ) {
            this.connectButton.setBackground(this.getResources().getDrawable(R.mipmap.button_nomal));
            DebouncedClickListener.setOnClickListeners(this.debouncedClickListener, this.connectButton);
        }


    }

    /**
     * Handles detections reported as a PatchDevice. It shows the generic error when the server's
     * device code is not numeric, or when there is no server info and the entered code is not
     * "AAAAAA".
     */
    @Override
    public void onDeviceDetected(PatchDevice sPatch) {
        if ( this.measurementInfo != null ) {
            try {
                // validates the device code
                Integer.parseInt(this.measurementInfo.deviceCode);
                sPatch.getDeviceId();
            } catch(NumberFormatException e) {
                showErrorMessage(null);
            }
        }
        else {
            if ( !measurementCodeEdit.getText().toString().equals("AAAAAA") ) {
                showErrorMessage(null);
            } else {
                try {
                    String readConfig =FileUtils.readFileString(StoragePaths.configDir + "device_id.txt");
                    if(readConfig!=null){
                        int deviceId = Integer.parseInt(readConfig);
                        Logger.error("PatchDeviceConnectView", "device Id : " + String.valueOf(deviceId)+"/ sPatch.getId() "+String.valueOf(sPatch.getDeviceId()) );
                        if ( deviceId <= 0 || deviceId != sPatch.getDeviceId()) {
                            sPatch.getDeviceId();
                        }
                    }else{
                        Logger.error("PatchDeviceConnectView", "readConfig is null" );
                        sPatch.getDeviceId();
                    }

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the server's device code, measurement code and start and end times to their files.
     * The FileLogger is started on the log directory first.
     */
    public final void putMeasurementInfo(MeasurementInfo measurementInfo) {
        Logger.error(CLASS_NAME, "putMeasurementInfo");
        Logger.error(CLASS_NAME, measurementInfo.toString());

        FileLogger.init(FileUtils.getLogDir());

        FileManager.getInstance(this.appContext).setFile(FileUtils.getDeviceIdPath(this.appContext), measurementInfo.deviceCode);
        FileManager.getInstance(this.appContext).setFile(FileUtils.getMeasurementCodePath(this.appContext), measurementInfo.measurementCode);
        FileManager.getInstance(this.appContext).setFile(FileUtils.getStartTimePath(this.appContext), measurementInfo.startDateTime);
        FileManager.getInstance(this.appContext).setFile(FileUtils.getEndTimePath(this.appContext), measurementInfo.endDateTime);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * Builds a content URI through the app's FileProvider authority and grants the installer read
     * access to it. FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the
     * application context rather than this activity. This screen then closes.
     */
    public void installApk(File apkFile) {
        Uri attachedUri = FileProvider.getUriForFile(appContext, "com.zenrenor.mpatchandroidapp.fileprovider", apkFile);

        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        promptInstall.setDataAndType(attachedUri, "application/vnd.android.package-archive");
        promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(promptInstall);

        finish();
    }

    /**
     * Dispatches server and update results by what: 1 for the measurement lookup, 3 for the
     * start-connection result, 20 for the version check and 21 for a finished APK download.
     */
    @Override
    public void onResult(int what, Object result) {
        // 1: measurement info selected
        if (what == 1)
        {
            measurementInfo = (MeasurementInfo)result;
            if ( measurementInfo != null ) {
                // Status 0 is the only value that stores the info and starts scanning. Any other
                // status shows the already-exists message and no scan starts.
                if (measurementInfo.measurementStatus == 0)	{
                    this.putMeasurementInfo(measurementInfo);
                    if ( scanHelper != null ) this.scanHelper.startScan();
                }
                else {
                    showErrorText(this.getResources().getString(R.string.device_search_status_already_exist_code));
                }
            }
            else {
                showErrorMessage(null);
            }
        }
        // 3: start connection notified
        else if (what == 3) {
            // A non-null result stores the info and leaves for the status check screen. A null
            // result shows error code 6 instead.
            measurementInfo = (MeasurementInfo)result;
            if (this.measurementInfo != null) {
                this.putMeasurementInfo(this.measurementInfo);
                this.exitToStatusCheck();
            }
            else {
                showErrorCode(6);
            }
        }
        // version check
        else if ( what == 20 ) {
            versionInfo = (ApplicationVersion)result;
            if ( versionInfo != null ) {
                // This build's version code is compared with the remote one. For example, a remote
                // code of 67 is greater than 66 and opens the update prompt, while 66 or lower
                // does nothing.
                int currentVersionCode = 66;
                Logger.error(CLASS_NAME, String.valueOf(currentVersionCode) + "/" + versionInfo.versionCode);
                if (currentVersionCode < versionInfo.versionCode.intValue()) {
                    // Show version update dialog
                    showPromptDialog();
                }
            }
        }
        // apk downloaded
        else if ( what == 21 ) {
                Logger.error(CLASS_NAME, "apk download succ");
                if ( promptDialog != null ) promptDialog.cancel();

                // The downloaded file is installed only if its package name and signing
                // certificates match this app. Otherwise the method returns and the screen stays
                // open.
                if (!isSignedLikeThisApp(new File(StoragePaths.firmwareDir + "update.apk"))) {
                    Logger.error(CLASS_NAME, "apk signature does not match installed app");
                    return;
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    installApk(new File(StoragePaths.firmwareDir + "update.apk"));
                } else {
                    intent.setDataAndType(Uri.fromFile(new File(StoragePaths.firmwareDir + "update.apk")), "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                    finish();
                }
        }
    }

    /**
     * Receives failure reports for the same what codes as onResult. The pending timeout is removed
     * first so it cannot add a second error.
     */
    @Override
    public void onProgress(int what, int result)
    {
        if ( handler != null ) handler.removeMessages(1);

        // 514: network connection failed
        if ( result == 514 ) {
            // Result 514 takes priority over what: the animation is hidden and the network warning
            // dialog appears instead of inline error text.
            if ( scanAnimation != null ) {
                if (scanAnimation.isAnimating())
                    scanAnimation.cancelAnimation();
                scanAnimation.setVisibility(View.INVISIBLE);
            }
            if ( animationLayout != null )
                animationLayout.setVisibility(View.INVISIBLE);
            // show network status warning
            String message = getResources().getString(R.string.check_network_warning_without_finish);
            showConnectDialog(message);
            return;
        }

        // A failed lookup for what=1 is reported as an invalid code. A failed start-connection for
        // what=3 shows error code 6, as in onResult.
        if (what == 1) {
            showErrorMessage(getResources().getString(R.string.device_search_status_connect_fail_measurement_code_is_not_valid));
        }
        else if (what == 3) {
            showErrorCode(6);
        }
        else if ( what == 20 ) {
        }
        else if ( what == 21 ) {
            Logger.error(CLASS_NAME, "apk download fail");
            if ( promptDialog != null ) promptDialog.cancel();
        }
    }

    /**
     * Returns true only if the archive parses, its package name equals this app's, and its set of
     * signatures equals the installed app's. The HashSet comparison ignores order, so the same
     * certificates in a different order still match.
     */
    private boolean isSignedLikeThisApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
            // An unparsable archive, an empty signature list or a different package name fails
            // before the installed app is read.
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            // NameNotFoundException from this lookup also returns false.
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installedInfo.signatures != null
                    && new HashSet<>(Arrays.asList(archiveInfo.signatures)).equals(new HashSet<>(Arrays.asList(installedInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Resets the FileLogger's static instance and tag, then clears the app's folder on external
     * storage. It removes the pending timeout, opens the status check screen and closes this one.
     */
    public final void exitToStatusCheck() {
        FileLogger.instance = null;
        FileLogger.tag = null;

        String logPath = Environment.getExternalStorageDirectory().getPath() + "/mobiCARE";

        // clearDirectory keeps "config" subfolders, files named "info" and the root folder itself.
        clearDirectory(logPath);

        if ( this.handler != null ) this.handler.removeMessages(1);

        // Start status check activity
        startActivity(new Intent(PatchDeviceConnectView.this, PatchStatusCheck.class));
        finish();
    }

    // for scanning
    public int animationRepeatCount = 0;
    /**
     * False while searching and true once onDeviceConnected accepts a device. onAnimationRepeat
     * reads it.
     */
    public boolean scanning = false;

    /**
     * Filters discovery results: the device must not be bonded, must have a name with either
     * product marker, and must have a 12-digit address. Its id is the address's last five hex
     * digits.
     */
    public final BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if ( device != null ) {
                    // Devices that are already bonded are skipped, as are devices with no name.
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        if ( device.getName() != null ) {
                            if (device.getName().contains("mobiCARE") || device.getName().contains("S-PATCH")) {
                                Logger.error(CLASS_NAME, "found device " + device.getName() + "/" + device.getAddress());

                                //00:12:A1:00:00:30 -> 0012A1000030
                                String temp = device.getAddress().replaceAll(":", "");
                                Logger.error(CLASS_NAME, "temp " + temp);
                                // device id from the last five hex digits: 0012A1000030 --> 00030 --> 48
                                if (temp.length() == 12) {
                                    // substring(7) keeps the last five characters. For example,
                                    // AA:BB:CC:DD:EE:FF becomes "AABBCCDDEEFF", then "DEEFF",
                                    // which parses to 913151.
                                    String address = temp.substring(7);
                                    Logger.error(CLASS_NAME, "address " + address);
                                    try {
                                        // Five hex digits never exceed 1048575, so this only fails
                                        // on a non-hex character, which is logged and the device
                                        // is skipped.
                                        int deviceId = Integer.parseInt(address, 16);
                                        Logger.error(CLASS_NAME, "deviceId " + String.valueOf(deviceId));

                                        // Matching is done in onDeviceFound. An unmatched device
                                        // is ignored, and the scan continues until the timeout
                                        // fires.
                                        onDeviceFound(PatchDeviceConnectView.this, deviceId);
                                    } catch (NumberFormatException nfe) {
                                        nfe.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Clicks closer together than the 500L interval given here are dropped, so a double tap does
     * not submit or exit twice.
     */
    public DebouncedClickListener debouncedClickListener = new DebouncedClickListener(500L) {
        @Override
        public void onDebouncedClick(View view) {
            int id = view.getId();
            // The connect button re-runs the checks, then stops scanning before leaving for the
            // status check screen.
            if (id == R.id.device_connect_btn) {
                if (checkPrerequisites(PatchDeviceConnectView.this)) {
                    if (scanHelper != null) scanHelper.stopScan();
                    exitToStatusCheck();
                }
            } else if (id == R.id.search_btn && checkPrerequisites(PatchDeviceConnectView.this)) {
                // The search button submits only after every prerequisite passes.
                submitMeasurementCode();
            }
        }
    };

    /**
     * Decides whether a discovered id is accepted. With server info, the id must equal the numeric
     * device code. Without it, only the "AAAAAA" code can connect, using device_id.txt or the id
     * 6.
     */
    public static void onDeviceFound(PatchDeviceConnectView thisClass, int deviceId) {
        if ( thisClass.measurementInfo != null ) {
            try {
                // A non-numeric device code shows the generic error. A numeric code that differs
                // from the discovered id is ignored silently.
                int checkDeviceId = Integer.parseInt(thisClass.measurementInfo.deviceCode);
                if (deviceId == checkDeviceId) {
                    thisClass.onDeviceConnected(deviceId);
                }
            } catch (NumberFormatException e) {
                thisClass.showErrorMessage(null);
            }
        }
        else {
            // With no server info, any code other than "AAAAAA" reports failure for every device
            // found.
            if ( !thisClass.measurementCodeEdit.getText().toString().equals("AAAAAA") ) {
                thisClass.showErrorMessage(null);
            } else {
                try {
                    String readConfig =FileUtils.readFileString(StoragePaths.configDir + "device_id.txt");
                    if(readConfig!=null){
                        int tmpDeviceId = Integer.parseInt(readConfig);
                        Logger.error("PatchDeviceConnectView", "device Id : " + String.valueOf(tmpDeviceId)+"/ sPatch.getId() "+String.valueOf(deviceId) );
                        // The stored id must be positive and equal the discovered one. For
                        // example, a stored 48 accepts the device whose address ends 00030, and a
                        // stored 0 accepts none that way.
                        if ( tmpDeviceId > 0 && tmpDeviceId == deviceId) {
                            thisClass.onDeviceConnected(deviceId);
                        }
                        else {
                            // The id 6 is also accepted when the stored id is missing or does not
                            // match. A non-numeric stored id throws before either check, so no
                            // device connects.
                            if (deviceId == 6) {
                                thisClass.onDeviceConnected(deviceId);
                            }
                        }
                    }else{
                        Logger.error("PatchDeviceConnectView", "readConfig is null" );
                        if (deviceId == 6) {
                            thisClass.onDeviceConnected(deviceId);
                        }
                    }

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * Runs the startup sequence: a delayed handler message starts the permission checks, which may
 * pass through terms acceptance, a permission screen, Dexter prompts and system settings, each
 * resumed in onActivityResult by request code. Once permissions are settled, startMeasurementCheck
 * either asks the server for the measurement record or, when offline, routes by the status value
 * stored on file. The server's reply comes back through onResult or onProgress, because onCreate
 * registers this activity as the service listener. Each route ends on one of three screens after
 * writing that status: device connection 0, main 1, finish-wait 2. pendingRequestCode tells the
 * one-button dialog which follow-up to launch.
 */
package com.zenrenor.mpatchandroidapp.intro;

import android.Manifest.permission;
import android.animation.Animator;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import app.activity.FileLogger;
import app.activity.PatchManager;
import app.ui.dialog.ApkUpdateDialog;
import app.ui.dialog.DialogListener;
import app.ui.dialog.OneButtonDialog;
import app.server.ui.NetworkUtil;
import app.network.ServerApiInterface;
import app.measure.MeasurementInfo;
import app.measure.ResultCallback;
import app.storage.StoragePaths;
import app.util.AppUtils;
import app.util.DateUtils;
import app.file.FileManager;
import app.db.DatabaseHelper;
import app.storage.file.CryptoUtil;
import app.storage.file.FileUtils;
import app.storage.file.Logger;
import app.storage.file.MessageHandler;
import app.storage.file.MessageHandler2;

import android.support.v4.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.main.MainActivity;
import com.zenrenor.mpatchandroidapp.measurementsendview.MeasurementFinishWaitView;
import com.zenrenor.mpatchandroidapp.scan.PatchDeviceConnectView;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqSelectPatientMeasurementInfoPatient;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class IntroActivity extends Activity implements MessageHandler, Animator.AnimatorListener, ResultCallback {

    /**
     * Application context used for permission checks, file paths and singletons; onDestroy sets it
     * to null, and the methods below read it without null checks.
     */
    public Context appContext = null;


    /**
     * Posts message 1, which handleMessage turns into checkRequiredPermissions; onDestroy removes
     * any such message still pending.
     */
    public MessageHandler2 messageHandler = null;
    public TextView versionView = null;

    /**
     * Server client; onCreate sets its listener to this activity, so the reply to
     * requestMeasurementInfo arrives in onResult or onProgress.
     */
    public ServerApiInterface measurementService = null;
    /**
     * Single reused dialog, built lazily by showMessageDialog and dropped in
     * dialogListener.onStopped, so the next call builds a fresh one.
     */
    public OneButtonDialog alertDialog = null;
    public ApkUpdateDialog actionDialog = null;

    /**
     * Follow-up chosen for the dialog's OK button: 101 enables Bluetooth, 104 opens location
     * settings, 106 requests permissions again, and 0 means none. checkDeviceSetup also sets 105,
     * which the dialog does not act on.
     */
    public int pendingRequestCode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m_patch_intro_layout);

        appContext = this.getApplicationContext();

        if (appContext != null) {
            PatchManager.getInstance(appContext);
            DatabaseHelper.getInstance(appContext);
        }

        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

        // Reset so that no follow-up left from an earlier dialog fires on this start.
        pendingRequestCode = 0;

        if (messageHandler == null) {
            messageHandler = new MessageHandler2(this);
        }

        if (measurementService == null) {
            measurementService = ServerApiInterface.getInstance();
        }

        if (measurementService != null) {
            measurementService.listener = this;
        }

        if (versionView == null) {
            versionView = (TextView) findViewById(R.id.intro_version);
        }
        // When the version name is null, the version text is left unchanged.
        String version = AppUtils.getVersionName(appContext);
        if (version != null) {
            if (versionView != null) {
                versionView.setText(version);
            }
        }
        // handleMessage acts only on what == 1, which starts checkRequiredPermissions.
        MessageHandler2.sendDelayed(messageHandler, 1, 0, 0, "",1000L);
    }

    @Override
    public void onStart() {
        Logger.debug("IntroActivity", "onStart()");

        super.onStart();
    }


    @Override
    public void onResume() {
        Logger.debug("IntroActivity", "onResume()");

        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.debug("IntroActivity", "onPause()");

        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.debug("IntroActivity", "onStop()");
        super.onStop();

    }

    @Override
    public void onDestroy() {
        Logger.debug("IntroActivity", "onDestroy()");

        if (messageHandler != null) {
            messageHandler.removeMessages(1);
        }

        messageHandler = null;
        appContext = null;
        System.gc();

        super.onDestroy();
    }

    /**
     * Decides the next step of startup. Any missing base permission sends the user to terms
     * acceptance (103). With all of them granted, it stops at the first missing extra: background
     * location on Q+ shows the dialog with code 106, foreground service on P+ runs
     * requestAppPermissions, and on M+ an app not exempt from battery optimization opens the
     * exemption request (107). Only when nothing is missing does it call startMeasurementCheck.
     */
    public final void checkRequiredPermissions() {
        // Base set; requestAppPermissions asks for the same twelve, plus foreground service on P+
        // and background location on Q+.
        String[] requiredPermissions = {
                permission.INTERNET,
                permission.ACCESS_WIFI_STATE,
                permission.ACCESS_NETWORK_STATE,
                permission.WRITE_EXTERNAL_STORAGE,
                permission.READ_EXTERNAL_STORAGE,
                permission.ACCESS_COARSE_LOCATION,
                permission.ACCESS_FINE_LOCATION,
                permission.BLUETOOTH,
                permission.BLUETOOTH_ADMIN,
                permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                permission.WAKE_LOCK,
                permission.RECEIVE_BOOT_COMPLETED
        };

        boolean hasAllRequiredPermissions = true;
        for (String perm : requiredPermissions) {
            // The first permission not granted ends the scan.
            if (ContextCompat.checkSelfPermission(appContext, perm) != PackageManager.PERMISSION_GRANTED) {
                hasAllRequiredPermissions = false;
                break;
            }
        }

        if (hasAllRequiredPermissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(appContext, permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    pendingRequestCode = 106;
                    String permissionTex = getResources().getString(R.string.location_permission_allow);
                    showMessageDialog(permissionTex);
                    return;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (ContextCompat.checkSelfPermission(appContext, permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                    requestAppPermissions();
                    return;
                }
            }
            // The exemption request returns to onActivityResult with 107, which repeats it until
            // RESULT_OK.
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!pm.isIgnoringBatteryOptimizations(appContext.getPackageName())) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + appContext.getPackageName()));
                    startActivityForResult(intent, 107);
                    return;
                }
            }
            startMeasurementCheck();
        } else {
            // Terms acceptance comes first; RESULT_OK from it opens PermissionView, and any other
            // result finishes this activity.
            Intent intent = new Intent(this, AcceptanceOfTermsActivity.class);
            startActivityForResult(intent, 103);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            Log.e("IntroActivity", "handleMessage - msg is null...");
            return;
        }

        int msgId = msg.what;

        switch (msgId) {

            case 1: {
                checkRequiredPermissions();
            }
            break;
        }
    }

    /**
     * Requests the base permissions, plus FOREGROUND_SERVICE on P+ and ACCESS_BACKGROUND_LOCATION
     * on Q+, in one Dexter batch. If all are granted, it opens the battery exemption request or
     * goes straight to startMeasurementCheck. A denial of background location reopens the
     * explaining dialog (106), any other denial finishes the activity, and a Dexter error also
     * finishes it.
     */
    public final void requestAppPermissions() {
        Logger.error("IntroActivity", "init() show PermissionDexter");

        int versionSDK = Build.VERSION.SDK_INT;
        ArrayList<String> requestPerList = new ArrayList<String>();

        requestPerList.add(permission.INTERNET);
        requestPerList.add(permission.ACCESS_WIFI_STATE);
        requestPerList.add(permission.ACCESS_NETWORK_STATE);

        requestPerList.add(permission.WRITE_EXTERNAL_STORAGE);
        requestPerList.add(permission.ACCESS_COARSE_LOCATION);
        requestPerList.add(permission.ACCESS_FINE_LOCATION);
        requestPerList.add(permission.BLUETOOTH);
        requestPerList.add(permission.BLUETOOTH_ADMIN);
        requestPerList.add(permission.READ_EXTERNAL_STORAGE);
        requestPerList.add(permission.WAKE_LOCK);
        requestPerList.add(permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        requestPerList.add(permission.RECEIVE_BOOT_COMPLETED);

        if (versionSDK >= Build.VERSION_CODES.P) {
            requestPerList.add(permission.FOREGROUND_SERVICE);
        }
        if (versionSDK >= Build.VERSION_CODES.Q) {
            requestPerList.add(permission.ACCESS_BACKGROUND_LOCATION);
        }

        Dexter.withActivity(IntroActivity.this)
                .withPermissions(requestPerList)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        if (report.areAllPermissionsGranted()) {

                            Logger.error("IntroActivity", "onPermissionsChecked all permission granted");

                            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  // real android version 6.0 or higher
                                if (!pm.isIgnoringBatteryOptimizations(appContext.getPackageName())) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                    intent.setData(Uri.parse("package:" + appContext.getPackageName()));
                                    startActivityForResult(intent, 107);
                                    return;
                                }
                            }
                            // Same effect as calling startMeasurementCheck on this activity.
                            continueMeasurement(IntroActivity.this);
                        } else {
                            List<PermissionDeniedResponse> permissionList = report.getDeniedPermissionResponses();
                            // Stays true unless background location is among the denials, in which
                            // case the dialog keeps the activity open for another attempt. For
                            // example, denying only Bluetooth finishes the activity, while denying
                            // Bluetooth and background location shows the dialog.
                            boolean needFinish = true;

                            if (permissionList != null) {
                                for (int i = 0; i < permissionList.size(); i++) {
                                    Logger.error("IntroActivity", "permission denied " + permissionList.get(i).getPermissionName());

                                    String permissionName = permissionList.get(i).getPermissionName();
                                    if (permissionName.equals(permission.ACCESS_BACKGROUND_LOCATION)) {
                                        pendingRequestCode = 106;

                                        String permissionTex = getResources().getString(R.string.location_permission_allow);
                                        showMessageDialog(permissionTex);
                                        needFinish = false;
                                    }
                                }
                            }

                            if (needFinish) {
                                finish();
                            }
                        }


                        // Only logged; a permanent denial gets no separate handling. This runs
                        // after either branch above, except when the battery request has returned
                        // early.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            Logger.error("IntroActivity", "onPermissionsChecked isAnyPermissionPermanentlyDenied");
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues the request without showing the user any rationale.
                        token.continuePermissionRequest();
                    }

                })
                .withErrorListener(new PermissionRequestErrorListener() {

                    @Override
                    public void onError(DexterError error) {
                        Logger.error("IntroActivity", "permission error " + error.toString());
                        finish();
                    }

                })
                .onSameThread()
                .check();
    }

    /**
     * PermissionView only closes itself, and case 102 below does not look at its result code.
     */
    public void openPermissionView() {
        Intent intent = new Intent(this, PermissionView.class);
        startActivityForResult(intent, 102);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.error("IntroActivity", "requestCode " + String.valueOf(requestCode));

        switch (requestCode) {
            case 102: {
                // On Q+ a missing background location shows the dialog first, and its OK leads to
                // requestAppPermissions, the same call made directly in the other branches.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(appContext, permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        pendingRequestCode = 106;

                        String permissionTex = getResources().getString(R.string.location_permission_allow);
                        showMessageDialog(permissionTex);
                        // This return also skips super.onActivityResult.
                        return;
                    } else {
                        requestAppPermissions();
                    }
                } else {
                    requestAppPermissions();
                }
            }
            break;
            case 103: {
                if (resultCode == Activity.RESULT_OK) {
                    openPermissionView();
                } else {
                    Logger.error("IntroActivity", "not accept");
                    finish();
                }
            }
            break;
            case 101: // from bluetooth
            case 104: // from location settings
            case 105: { // from overlay permission settings

                // Whatever the settings screen returned, the device checks run again from the
                // start, so anything still switched off prompts the user again.
                checkDeviceSetup();
            }
            break;

            case 107: { // battery white list

                Logger.error("IntroActivity", "battery white list " + resultCode);

                // Any result other than RESULT_OK relaunches the same exemption request, so
                // startup only moves on once it is granted.
                if (resultCode == RESULT_OK) {
                    startMeasurementCheck();
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + appContext.getPackageName()));
                    startActivityForResult(intent, 107);

                }
            }
            break;


            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Logger.error("IntroActivity", "onRequsetPermissionResult");

    }

    @Override
    public void onAnimationStart(Animator animation) {
        Logger.error("IntroActivity", "onAnimationStart");
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Logger.error("IntroActivity", "onAnimationEnd");

        checkRequiredPermissions();


    }

    @Override
    public void onAnimationCancel(Animator animation) {
        Logger.error("IntroActivity", "onAnimationCancel");
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        Logger.error("IntroActivity", "onAnimationRepeat");
        MessageHandler2.sendDelayed(messageHandler, 1, 0, 0, "",1000L);
    }


    /**
     * A null message shows nothing. While a dialog exists it is reused with its text and OK label
     * overwritten, and its OK action follows pendingRequestCode, which callers set just before
     * calling.
     */
    public final void showMessageDialog(String message) {
        if (message == null) {
            return;
        }

        if (alertDialog == null) {
            alertDialog = new OneButtonDialog(this, dialogListener);
        }

        if (alertDialog != null) {
            alertDialog.message = message;
            alertDialog.buttonText = getResources().getString(R.string.button_ok);
            alertDialog.show();
        }
    }

    /**
     * Callbacks for the one-button dialog. OK (event 2) cancels the dialog, clears
     * pendingRequestCode and starts the matching follow-up; back only cancels the dialog, leaving
     * pendingRequestCode set and starting nothing.
     */
    public DialogListener dialogListener = new DialogListener() {
        @Override
        public int onBackPressed() {
            if (alertDialog != null) {
                alertDialog.cancel();
            }

            return 0;
        }

        @Override
        public int onButtonClick(int eventId) {
            Logger.info("IntroActivity", "IDialogInterface - onDialogBtnEvent(), [event:" + String.valueOf(eventId) + "]");

            if (eventId == 2) {
                if (alertDialog != null) {
                    alertDialog.cancel();
                }

                // Each code is cleared before its action runs, so a later dialog cannot repeat
                // this follow-up.
                if (pendingRequestCode == 101) {
                    pendingRequestCode = 0;
                    requestBluetoothEnable();
                } else if (pendingRequestCode == 104) {
                    pendingRequestCode = 0;
                    requestLocationSettings();
                } else if (pendingRequestCode == 106) {
                    pendingRequestCode = 0;
                    requestAppPermissions();
                }
            }

            return 0;
        }

        @Override
        public int onStarted() {
            return 0;
        }

        @Override
        public int onStopped() {
            // Clearing the field makes the next showMessageDialog build a new dialog.
            if (alertDialog != null) {
                alertDialog.clearFields();
                alertDialog = null;
            }

            return 0;
        }
    };

    /**
     * Last gate before the main screen, checked in order: Bluetooth adapter enabled, GPS provider
     * enabled, then overlay permission on M+. The first failure shows a warning dialog (101 or
     * 104) or opens overlay settings (105), and the result re-enters this method through
     * onActivityResult. When all three pass, it writes status 1, initializes the file logger,
     * starts MainActivity and finishes this activity.
     */
    public final void checkDeviceSetup() {


        boolean enabledBLE = false;

        // A missing Bluetooth service or adapter counts as disabled.
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm != null) {
            BluetoothAdapter bluetoothAdapter = bm.getAdapter();
            if (bluetoothAdapter != null) {
                enabledBLE = bluetoothAdapter.isEnabled();
            }
        }

        if (enabledBLE == false) {
            pendingRequestCode = 101;

            String bluetoothPermissionText = getResources().getString(R.string.bluetooth_disable_warning);
            showMessageDialog(bluetoothPermissionText);

            return;
        }

        boolean enabledLocation = false;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A null LocationManager counts as disabled, and only the GPS provider is checked.
        if (lm != null) {
            enabledLocation = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        if (enabledLocation == false) {
            pendingRequestCode = 104;

            String locationPermissionText = getResources().getString(R.string.loaction_disable_warning);
            showMessageDialog(locationPermissionText);

            return;
        }

        boolean hasOverlayPermission = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Settings.canDrawOverlays(appContext)) {
                Logger.debug("IntroActivity", "check overlay app permission false");
            } else {
                Logger.debug("IntroActivity", "check overlay app permission true");
                hasOverlayPermission = true;
            }
        } else {
            // Below M there is no runtime overlay check, so the permission counts as granted.
            hasOverlayPermission = true;
        }

        if (hasOverlayPermission == false) {
            pendingRequestCode = 105;
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 105);

            return;
        }


        FileManager.getInstance(appContext).getFile(FileUtils.getMeasurementCodePath(appContext));
        FileLogger.init(FileUtils.getLogDir());

        // Status 1 is what routeByNetworkState later reads to send an offline start back through
        // these checks.
        FileManager.getInstance(appContext).setFile(FileUtils.getMeasurementStatusPath(appContext), String.valueOf(1));

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Static wrapper that the Dexter listener uses to reach startMeasurementCheck on the given
     * activity.
     */
    static public void continueMeasurement(IntroActivity activity) {
        activity.startMeasurementCheck();
    }


    /**
     * Writes status 0 before leaving, so a later offline start also lands on the connection
     * screen.
     */
    public final void openDeviceConnect() {
        FileManager.getInstance(appContext).setFile(FileUtils.getMeasurementStatusPath(appContext), String.valueOf(0));
        Intent intent = new Intent(this, PatchDeviceConnectView.class);
        startActivity(intent);
        finish();
    }

    /**
     * Offline fallback that routes by the stored status: 0, 3 and any other number go to device
     * connection, 2 to the finish-wait screen, and 1 to the end-time test. A missing or empty
     * value counts as 0; text that is not a number is caught, and no screen is opened.
     */
    public final void routeByNetworkState() {
        String status = FileManager.getInstance(appContext).getFile(FileUtils.getMeasurementStatusPath(appContext));
        if (status == null) {
            status = String.valueOf(0);
        }
        if (status != null && status.isEmpty()) {
            status = String.valueOf(0);
        }
        try {
            int measurementStatus = Integer.parseInt(status);
            switch (measurementStatus) {
                case 0 : {
                    Logger.error("IntroActivity", "no network / wait, send end start connect activity");
                    openDeviceConnect();
                }
                break;
                case 1 : {
                    Logger.error("IntroActivity", "no network / start main or finish activity");

                    String endTime = FileManager.getInstance(appContext).getFile(FileUtils.getEndTimePath(appContext));
                    // Times are compared in milliseconds. For example, an end of 5000 and a now of
                    // 4000 gives 4000 < 5000, so the device checks run; equal or later times go to
                    // the finish-wait screen. With no stored end time the checks run.
                    if (endTime != null && !endTime.isEmpty()) {
                        Logger.error("IntroActivity", "endTime "+endTime);
                        long convertEndTime = DateUtils.getDateInMillis(endTime);
                        Logger.error("IntroActivity", "convertEndTime "+String.valueOf(convertEndTime));
                        long nowTime = DateUtils.getDateInMillis(DateUtils.getCurrentDateTime());
                        Logger.error("IntroActivity", "nowTime "+String.valueOf(nowTime));

                        if (nowTime < convertEndTime) {
                            checkDeviceSetup();
                        } else {
                            openMeasurementFinish();
                        }
                    } else {
                        checkDeviceSetup();
                    }
                }
                break;
                case 2 : {
                    Logger.error("IntroActivity", "no network / start finish activity");
                    openMeasurementFinish();
                }
                break;
                case 3 : {
                    Logger.error("IntroActivity", "no network / wait, send end start connect activity");
                    openDeviceConnect();
                }
                break;
                default: {
                    Logger.error("IntroActivity", "no network / start etc connect activity");
                    openDeviceConnect();
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes status 2 before opening the finish-wait screen, so later offline starts return
     * straight to it.
     */
    public final void openMeasurementFinish() {
        FileManager.getInstance(appContext).getFile(FileUtils.getMeasurementCodePath(appContext));
        FileLogger.init(FileUtils.getLogDir());

        FileManager.getInstance(appContext).setFile(FileUtils.getMeasurementStatusPath(appContext), String.valueOf(2));
        Intent intent = new Intent(this, MeasurementFinishWaitView.class);
        startActivity(intent);
        finish();
    }

    /**
     * The result comes back as 101 and runs checkDeviceSetup again.
     */
    public final void requestBluetoothEnable() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(intent, 101);
    }

    /**
     * The result comes back as 104 and runs checkDeviceSetup again.
     */
    public final void requestLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 104);
    }

    /**
     * With a network, it takes the measurement code from the encrypted info file in the config
     * directory. If reading that file returns null, it uses the stored measurement code instead,
     * encrypting it into the info file before the request, and with neither it opens device
     * connection. Without a network, or when encryption or decryption throws, it falls back to
     * routeByNetworkState.
     */
    public final void startMeasurementCheck() {
        try {

            if (NetworkUtil.isNetworkAvailable(appContext)) {
                String encryptedCode = null;
                String encryptDeviceId = null;


                encryptedCode = FileUtils.readFileString(StoragePaths.configDir + "info");
                if (encryptedCode != null) {
                    String measurementCode = CryptoUtil.decrypt(encryptedCode);
                    // If decryption yields null, requestMeasurementInfo sends nothing and the
                    // activity stays on this screen.
                    requestMeasurementInfo(measurementCode);
                } else {
                    String measurementCode = FileManager.getInstance(appContext).getFile(FileUtils.getMeasurementCodePath(appContext));
                    Logger.error("IntroActivity", "measurementCode :: "+encryptDeviceId);
                    // An empty stored code is treated the same as a missing one.
                    if (measurementCode != null && !measurementCode.isEmpty()) {
                        FileUtils.writeFile(StoragePaths.configDir + "info", CryptoUtil.encrypt(measurementCode), false);
                        requestMeasurementInfo(measurementCode);
                    } else {
                        openDeviceConnect();
                    }
                }

            } else {
                routeByNetworkState();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            routeByNetworkState();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            routeByNetworkState();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            routeByNetworkState();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            routeByNetworkState();
        } catch (BadPaddingException e) {
            e.printStackTrace();
            routeByNetworkState();
        }
    }

    /**
     * A null code sends nothing. Otherwise the reply arrives later through onResult or onProgress,
     * not as a return value.
     */
    public final void requestMeasurementInfo(String measurementCode) {
        if (measurementCode == null) {
            return;
        }
        Logger.error("IntroActivity", "measurementCode "+measurementCode);
        CReqSelectPatientMeasurementInfoPatient cReq = new CReqSelectPatientMeasurementInfoPatient(0L, measurementCode);
        measurementService.selectPatientMeasurementInfo(cReq);
    }

    /**
     * Overwrites the six stored values with those from the server record, including the end time
     * that the status-1 checks read.
     */
    public final void saveMeasurementInfo(MeasurementInfo measurementInfo) {
        FileManager.getInstance(appContext).setFile(FileUtils.getRequestUserIdPath(appContext), String.valueOf(measurementInfo.reviewerUserId));
        FileManager.getInstance(appContext).setFile(FileUtils.getOrganizationIdPath(appContext), String.valueOf(measurementInfo.organizationId));
        FileManager.getInstance(appContext).setFile(FileUtils.getDeviceIdPath(appContext), measurementInfo.deviceCode);
        FileManager.getInstance(appContext).setFile(FileUtils.getMeasurementCodePath(appContext), measurementInfo.measurementCode);
        FileManager.getInstance(appContext).setFile(FileUtils.getStartTimePath(appContext), measurementInfo.startDateTime);
        FileManager.getInstance(appContext).setFile(FileUtils.getEndTimePath(appContext), measurementInfo.endDateTime);
    }

    @Override
    public void onResult(int responseCode, Object response) {
        if (responseCode == 1) {
            MeasurementInfo measurementInfo = (MeasurementInfo)response;
            if (measurementInfo == null) {
                openDeviceConnect();
                return;
            }
            Logger.error("IntroActivity", measurementInfo.toString());
            int status = measurementInfo.measurementStatus;
            if (status == 0) {
                saveMeasurementInfo(measurementInfo);
                openDeviceConnect();
            } else if (status == 1) {
                // The end time tested is the one already on file from an earlier save, read before
                // this record is stored; if it has passed, the new record is not saved and the
                // finish-wait screen opens.
                String endTime = FileManager.getInstance(appContext).getFile(FileUtils.getEndTimePath(appContext));
                if (endTime != null && !endTime.isEmpty()) {
                    Logger.error("IntroActivity", "endTime "+endTime);
                    long convertEndTime = DateUtils.getDateInMillis(endTime);
                    Logger.error("IntroActivity", "convertEndTime "+String.valueOf(convertEndTime));
                    long nowTime = DateUtils.getDateInMillis(DateUtils.getCurrentDateTime());
                    Logger.error("IntroActivity", "nowTime "+String.valueOf(nowTime));

                    if (nowTime < convertEndTime) {
                        saveMeasurementInfo(measurementInfo);
                        checkDeviceSetup();
                    } else {
                        openMeasurementFinish();
                    }
                } else {
                    saveMeasurementInfo(measurementInfo);
                    checkDeviceSetup();
                }
            } else if (status == 2) {
                saveMeasurementInfo(measurementInfo);
                openMeasurementFinish();
            } else {
                saveMeasurementInfo(measurementInfo);
                openDeviceConnect();
            }
        }
    }

    @Override
    public void onProgress(int responseCode, int respId) {
        if (responseCode == 1) {
            if (respId == 515) {
                openDeviceConnect();
            } else {
                routeByNetworkState();
            }
        }
    }
}

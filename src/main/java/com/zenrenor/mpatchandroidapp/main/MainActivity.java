/*
 * Runs the measurement screen: a page pager driven by the bottom navigation, listeners registered
 * with IpcListenerManager and on the current patch device, and an ElapsedTimeThread that feeds
 * elapsed time to the pages. Patch, ECG, heart-rate and activity events are posted to the UI
 * thread through runnables, a delayed handler message marks the link lost, and timeouts raise
 * alarm dialogs. onCreate registers the listeners and the Bluetooth receiver, and onDestroy
 * removes the same ones, so the two must change together. When started without an existing link,
 * it scans for the stored device id and attaches to the matching patch;
 * updateMeasurementState(false) ends the measurement and moves to the finish-wait screen.
 */
package com.zenrenor.mpatchandroidapp.main;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import app.activity.ConnectionListener;
import app.activity.EcgPacket;
import app.activity.FileLogger;
import app.activity.IpcListenerManager;
import app.activity.PatchController;
import app.activity.PatchManager;
import app.activity.ReaderAware;
import app.activity.RenderListener;
import app.ble.patch.PatchDevice;
import app.ble.patch.PatchDeviceManager;
import app.diary.symptom.ElapsedTimeThread;
import app.diary.symptom.MeasurementTimeUpdater;
import app.diary.symptom.PatchViewPagerAdapter;
import app.diary.symptom.TimeCallback;
import app.diary.symptom2.ElapsedTimeUpdater;
import app.file.FileManager;
import app.notify.NotificationHelper;
import app.server.ui.BatteryRunnable;
import app.server.ui.BluetoothStateReceiver;
import app.server.ui.ConnectionRunnable;
import app.server.ui.DeviceLogListener;
import app.server.ui.FrameRunnable;
import app.server.ui.LeadOffRunnable;
import app.server.ui.LogInitializer;
import app.storage.file.FileUtils;
import app.storage.file.MessageHandler;
import app.storage.file.MessageHandler2;
import app.ui.dialog.AlarmOneButtonDialog;
import app.ui.dialog.DialogListener;
import app.util.DateUtils;
import c.f.b.callbacks.BatteryListener;
import c.f.b.callbacks.EcgListener;
import c.f.b.callbacks.ErrorListener;
import c.f.b.callbacks.MessageListener;
import c.f.b.callbacks.StatusListener;
import c.f.b.query.builder.RecordQueryBuilder;
import device.protocol.Device;

import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.measurementsendview.MeasurementFinishWaitView;

/**
 * The main screen during a measurement: a pager with the live ECG, the symptom diary and the
 * settings. It follows the running patch controller and turns its events into texts, alarms and
 * notifications.
 */
public class MainActivity extends FragmentActivity implements MessageHandler, TimeCallback {
    public static final String TAG = "MainActivity";

    /** Battery, lead and connection of the patch, handed to the UI thread. */
    public static class PatchStateListener implements RenderListener {
        public final MainActivity activity;
        public int lastBatteryLevel;
        public long lastAlarmTime;

        public PatchStateListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onStart(PatchDevice device) {
        }

        @Override
        public void onChange(PatchDevice device, int lead) {
            // Each callback only posts a runnable built with this listener, so the actual work
            // runs on the main thread.
            activity.runOnUiThread(new LeadOffRunnable(this, device, lead));
        }

        @Override
        public void onRange(PatchDevice device, int battery, int value) {
            activity.runOnUiThread(new BatteryRunnable(this, battery, device));
        }

        @Override
        public void onToggle(PatchDevice device, boolean connected) {
            activity.runOnUiThread(new ConnectionRunnable(this, device, connected));
        }
    }

    /** Each ECG packet, handed to the UI thread. */
    public static class EcgDataListener implements EcgListener {
        public final MainActivity activity;

        public EcgDataListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onEcgData(EcgPacket packet, PatchDevice device, int sequence, int[] data) {
            // The raw sample array is not handed on; the runnable gets the packet, its sequence
            // number and the device.
            activity.runOnUiThread(new FrameRunnable(this, sequence, packet, device));
        }
    }

    /** A new device object for the patch after a reconnect. */
    public static class TargetChangeListener implements ErrorListener {
        public final MainActivity activity;

        public TargetChangeListener(MainActivity activity) {
            this.activity = activity;
        }
    }

    /** The end of the measurement, confirmed in the settings page. */
    public static class MeasurementListener implements BatteryListener {
        public final MainActivity activity;

        public MeasurementListener(MainActivity activity) {
            this.activity = activity;
        }
    }

    public Context context;
    public PatchManager patchManager;
    public ReaderAware scanner;
    public PatchDevice currentDevice;
    /**
     * Starts true; onDeviceDisconnected clears it and onFrameReceived sets it again.
     */
    public boolean connected = true;
    public boolean leadOn = true;
    public boolean connectionCheckDisabled;
    /**
     * Set by the disconnect timeout just before it opens its alarm dialog.
     */
    public boolean disconnectAlarmed;
    public AlarmOneButtonDialog alarmDialog;
    public NotificationHelper notificationHelper;
    public NotificationHelper batteryNotifier;
    public Handler disconnectHandler;
    public Handler leadOffHandler;
    public int disconnectNotificationId;
    public int leadOffNotificationId;
    public int lastFrameIndex;
    public EcgPacket lastPacket;
    public long firstSampleTime;
    public long nextSampleTime;
    public String queryStart = "";
    public String queryEnd = "";
    public ViewPager viewPager;
    public PatchViewPagerAdapter viewPagerAdapter;
    public MessageHandler2 messageHandler;
    public ElapsedTimeThread elapsedTimeThread;
    public BluetoothStateReceiver bluetoothStateReceiver;
    public PatchStateListener patchStateListener = new PatchStateListener(this);
    public EcgDataListener ecgDataListener = new EcgDataListener(this);
    public TargetChangeListener targetChangeListener = new TargetChangeListener(this);
    public MeasurementListener measurementListener = new MeasurementListener(this);
    /**
     * Receives heart-rate text through IpcListenerManager's accountListeners list and forwards it
     * to the pager on the UI thread.
     */
    public MessageListener heartRateListener = new MessageListener() {
        @Override
        public void onMessage(String heartRate) {
            runOnUiThread(() -> viewPagerAdapter.updateHeartRate(heartRate));
        }
    };
    public StatusListener activityListener = new StatusListener() {
        @Override
        public void onStatus(String level) {
            runOnUiThread(() -> viewPagerAdapter.updateImuActivity(level));
        }
    };

    /** After 60 s of a lost link or a lead off, the alarm is shown again. */
    public Runnable disconnectTimeout = () -> {
        disconnectAlarmed = true;
        showAlarmDialog(1);
    };
    /**
     * Type 2 is the lead-off alarm and type 1 the lost-link alarm; showAlarmDialog only copies the
     * type into alarmType.
     */
    public Runnable leadOffTimeout = () -> showAlarmDialog(2);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_layout);
        context = getApplicationContext();
        messageHandler = new MessageHandler2(this);
        notificationHelper = new NotificationHelper(context, MainActivity.class);
        notificationHelper.iconResId = R.mipmap.cardio_192;
        LogInitializer.init(context);

        // The adapter must exist before the onPatchState call below, which hands it the controller
        // and reloads its page.
        viewPagerAdapter = new PatchViewPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager);
        // Keeps up to two pages on each side of the current one alive, so their fragments are not
        // recreated while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // the diary page lists what was saved elsewhere meanwhile (the ECG page's symptom button)
                if (position == 1) viewPagerAdapter.refreshPages();
            }
        });
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(item -> {
            // The menu item's order is used as the page index, so the menu order must match the
            // page order.
            viewPager.setCurrentItem(item.getOrder());
            return true;
        });

        patchManager = PatchManager.getInstance(context);
        scanner = patchManager.deviceManager;
        IpcListenerManager ipc = IpcListenerManager.getInstance(context);
        // Listeners are registered before onPatchState and any scan, so events from a connection
        // made by the scan already reach this screen.
        ipc.addEcgDataListener(ecgDataListener);
        ipc.addTargetChangeListener(targetChangeListener);
        ipc.addEcgMeasurementListener(measurementListener);
        ipc.accountListeners.add(heartRateListener);
        ipc.imuDataListeners.add(activityListener);
        // Takes whatever device and controller the manager already holds; onPatchState accepts a
        // null device.
        onPatchState(patchManager.selectedDevice, patchManager.getController());
        // Scans unless the starting intent sets this extra to false; a missing extra means scan.
        if (getIntent().getBooleanExtra("intent_extra_btscan", true)) {
            scanForPatch();
        }

        bluetoothStateReceiver = new BluetoothStateReceiver(this);
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        elapsedTimeThread = new ElapsedTimeThread(this, this);
        elapsedTimeThread.start();
    }

    @Override
    protected void onDestroy() {
        // Removes what onCreate and onPatchState added; IpcListenerManager.instance is read
        // directly and skipped when null.
        if (elapsedTimeThread != null) elapsedTimeThread.interrupt();
        unregisterReceiver(bluetoothStateReceiver);
        if (currentDevice != null) currentDevice.updateListeners.remove(patchStateListener);
        IpcListenerManager ipc = IpcListenerManager.instance;
        if (ipc != null) {
            ipc.removeEcgDataListener(ecgDataListener);
            ipc.removeTargetChangeListener(targetChangeListener);
            ipc.removeEcgMeasurementListener(measurementListener);
            if (ipc.accountListeners != null) ipc.accountListeners.remove(heartRateListener);
            if (ipc.imuDataListeners != null) ipc.imuDataListeners.remove(activityListener);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is passed on only when the adapter reports no page shown; otherwise the press is
        // consumed here.
        if (viewPagerAdapter == null || !viewPagerAdapter.isPageShown()) super.onBackPressed();
    }

    /** Opened without a running link (after a restart): finds the measurement's patch and connects it. */
    public void scanForPatch() {
        try {
            patchManager.initialize(this);
            // Read again after initialize, so the casts below use the manager as it stands after
            // initialization.
            scanner = patchManager.deviceManager;
            String deviceId = FileManager.getInstance(context).getFile(FileUtils.getDeviceIdPath(context));
            ((PatchDeviceManager) scanner).addScanListener(new ConnectionListener() {
                @Override
                public void onDeviceDetected(PatchDevice device) {
                    // A device whose id, as text, differs from the stored id is ignored, so only
                    // the measurement's own patch is taken.
                    if (!String.valueOf(device.getDeviceId()).equals(deviceId)) return;
                    ((PatchDeviceManager) scanner).stopService();
                    // removed once the manager has finished walking its listener list
                    messageHandler.post(() -> ((PatchDeviceManager) scanner).removeScanListener(this));
                    // The device is selected before the controller is started; the controller is
                    // then stored under that device, and the screen follows both.
                    patchManager.selectedDevice = device;
                    patchManager.startController();
                    patchManager.controllers.put(device, patchManager.getController());
                    onPatchState(device, patchManager.getController());
                }
            });
            ((PatchDeviceManager) scanner).startScan();
        } catch (Exception e) {
            // Any failure while starting the scan is only logged, and the screen stays open
            // without a link.
            FileLogger.log("ERROR", "scan for the patch: " + e.getMessage());
        }
    }

    /** Follows the patch's device and controller, also after a reconnect. */
    public void onPatchState(PatchDevice device, PatchController controller) {
        // Moves the state listener from the previous device to the new one; the contains check
        // keeps it from being added twice when the same device returns.
        if (currentDevice != null) currentDevice.updateListeners.remove(patchStateListener);
        currentDevice = device;
        if (device != null && !device.updateListeners.contains(patchStateListener)) device.updateListeners.add(patchStateListener);
        // Only Device instances get a status listener; other PatchDevice types get none.
        if (device instanceof Device) ((Device) device).setStatusListener(new DeviceLogListener(this));
        viewPagerAdapter.setController(controller);
        viewPagerAdapter.reloadPage();
    }

    public static void updateBatteryLevel(MainActivity activity, int level) {
        // The ECG page or its fragment may not exist yet, in which case the level is dropped.
        if (activity.viewPagerAdapter.ecgPage != null && activity.viewPagerAdapter.ecgPage.contentFragment != null) {
            activity.viewPagerAdapter.ecgPage.contentFragment.setBatteryPercent(String.valueOf(level));
        }
    }

    public void updateConnectionState(boolean connected) {
        if (viewPagerAdapter.ecgPage != null) viewPagerAdapter.ecgPage.updateStatus();
    }

    public void onDeviceDisconnected() {
        connected = false;
        // Drops pending what-2 messages, the no-ECG timeout, because the link already counts as
        // lost.
        messageHandler.removeMessages(2);
    }

    public void onFrameReceived() {
        connected = true;
    }

    public void showAlarmDialog(int type) {
        // Only one alarm dialog exists at a time, because a showing one is cancelled before the
        // new one is built.
        if (alarmDialog != null && alarmDialog.isShowing()) alarmDialog.cancel();
        alarmDialog = new AlarmOneButtonDialog(this, new DialogListener() {
            @Override
            public int onStarted() {
                return 0;
            }

            @Override
            public int onButtonClick(int code) {
                alarmDialog.cancel();
                return 0;
            }

            @Override
            public int onBackPressed() {
                return 0;
            }

            @Override
            public int onStopped() {
                return 0;
            }
        });
        alarmDialog.alarmType = type;
        // The alarm is stamped with nextSampleTime when it is set, and with the current time
        // otherwise.
        alarmDialog.alarmTime = nextSampleTime > 0 ? DateUtils.formatDateTime(nextSampleTime) : DateUtils.getCurrentDateTime();
        alarmDialog.show();
    }

    public int showAlarmNotification(String title, String text) {
        // Returns the helper's notification id; the first argument is the app name with "_Event"
        // appended.
        return notificationHelper.showNotification(getString(R.string.app_name) + "_Event", title, text, true, false);
    }

    public void addLog(String level, int type, String message) {
        // The type picks the tag: 1 gives "[Connection]", 2 gives "[Patch_lead]", and any other
        // value gives "[Bio_Info]", so updateMeasurementState's type 3 logs under Bio_Info.
        FileLogger.log(level, "[" + (type == 1 ? "Connection" : type == 2 ? "Patch_lead" : "Bio_Info") + "]" + message);
    }

    public void sendDelayedMessage(int what, Object obj, long delayMillis) {
        // After the delay the message reaches this activity's handleMessage through
        // MessageHandler2; what 2 is the only code handleMessage acts on.
        MessageHandler2.sendDelayed(messageHandler, what, 0, 0, obj, delayMillis);
    }

    /** No ECG for 3 s: the link counts as lost until the next packet. */
    @Override
    public void handleMessage(Message msg) {
        // Other message codes are ignored, as is code 2 while patchManager is null.
        if (msg.what == 2 && patchManager != null) {
            patchManager.ready = false;
            updateConnectionState(false);
        }
    }

    @Override
    public void onTimeChanged(String time) {
        // Sends each elapsed-time text to the IPC listeners on the calling thread and to the
        // record and ECG pages through UI-thread runnables; pages that do not exist yet are
        // skipped.
        if (IpcListenerManager.instance != null) IpcListenerManager.instance.notifyElapsedTimeUpdated(time);
        if (viewPagerAdapter.recordPage != null) runOnUiThread(new ElapsedTimeUpdater(viewPagerAdapter.recordPage, time));
        if (viewPagerAdapter.ecgPage != null && viewPagerAdapter.ecgPage.contentFragment != null) {
            runOnUiThread(new MeasurementTimeUpdater(viewPagerAdapter.ecgPage.contentFragment, time));
        }
    }

    /** The measurement ends: its state is stored, the patch link and recording are released and the finish-wait screen opens. */
    public void updateMeasurementState(boolean running) {
        // A true value changes nothing; only the end of a measurement is handled.
        if (running) return;
        // Status "2" is written first, then the toggle query is logged and the patch manager is
        // de-initialized before the finish-wait screen starts.
        FileManager.getInstance(context).setFile(FileUtils.getMeasurementStatusPath(context), "2");
        addLog("DEBUG", 3, RecordQueryBuilder.buildQueryForToggle(false));
        patchManager.deInit();
        startActivity(new Intent(this, MeasurementFinishWaitView.class));
        // Finishing removes this screen, so it is not left beneath the finish-wait screen.
        finish();
    }
}

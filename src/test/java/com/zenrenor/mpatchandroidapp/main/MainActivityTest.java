/*
 * Opens MainActivity with a patch already connected. setUp installs the patch, initializes a fresh
 * PatchManager against a plain Activity, scans, picks the first device found, starts its
 * controller, and steps time so data flows before the screen is built. The tests then change the
 * patch's battery, activity, lead or link, step time with idle, and check the ECG page, the detail
 * screen, notifications, alarm dialogs, the finish flow and a restart from the stored device id.
 * PatchManager.instance is shared by the page, the detail screen and the tests, including the
 * controller's recorder that both strips draw from.
 */
package com.zenrenor.mpatchandroidapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;

import app.activity.IpcListenerManager;
import app.activity.PatchManager;
import app.ble.patch.PatchDevice;
import app.ble.patch.PatchDeviceManager;
import app.diary.symptom.ECGMainTransitionFragment;
import app.file.FileManager;
import app.storage.StoragePaths;
import app.storage.file.FileUtils;
import app.ui.dialog.AlarmOneButtonDialog;

import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.main.fragment.ecgdetail.ECGMainDetailView;
import com.zenrenor.mpatchandroidapp.measurementsendview.MeasurementFinishWaitView;

import device.protocol.Device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import patch.PatchStandIn;
import support.TestServer;

/** The main screen, opened with the patch connected and streaming as after the status check. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private PatchStandIn patch;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServer.freshFolders();
        // The patch is installed before PatchManager is created, so the scan below can find it.
        patch = new PatchStandIn(app, "AA:BB:CC:D1:11:51", 70).install();
        // A plain activity is all that initialize is given here; it is not the main screen.
        Activity check = Robolectric.buildActivity(Activity.class).setup().get();
        PatchManager.instance = null;
        IpcListenerManager.instance = null;
        PatchManager manager = PatchManager.getInstance(app);
        manager.initialize(check);
        shadowOf(Looper.getMainLooper()).idle();
        // The scan runs for 200 ms of looper time, collecting devices through the listener;
        // found.get(0) fails setup if none was reported.
        List<PatchDevice> found = new ArrayList<>();
        ((PatchDeviceManager) manager.deviceManager).addScanListener(found::add);
        ((PatchDeviceManager) manager.deviceManager).startScan();
        idle(200);
        ((PatchDeviceManager) manager.deviceManager).stopService();
        manager.selectedDevice = found.get(0);
        manager.startController();
        // The selected device's controller is also entered in controllers, keyed by that device.
        manager.controllers.put(manager.selectedDevice, manager.controller);
        // Three seconds of stepping let the link come up and data start before the main screen
        // opens.
        idle(3000);
        // opened as the status check opens it, with the link already running
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("intent_extra_btscan", false)).setup().get();
    }

    private static void idle(long millis) throws InterruptedException {
        // Steps in 100 ms slices with a 2 ms real sleep each, so threads outside the looper get
        // real time too; idle(3000) is 30 slices and about 60 ms of sleep.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
    }

    private ECGMainTransitionFragment ecgPage() {
        return main.viewPagerAdapter.ecgPage.contentFragment;
    }

    private List<String> notificationTexts() {
        List<String> out = new ArrayList<>();
        // Collects each posted notification's main text; String.valueOf turns a missing text into
        // "null".
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            out.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return out;
    }

    @Test
    public void liveValuesReachTheEcgPage() throws Exception {
        patch.battery = 85;
        idle(3000);
        ECGMainTransitionFragment page = ecgPage();
        // The page must draw from the controller's own recorder object and show heart rate 70,
        // battery 85% and activity 3.
        assertSame(PatchManager.instance.controller.recorder, page.ecgPaperView.ecgData);
        assertEquals("70", page.heartRateView.getText().toString());
        assertEquals("85%", page.batteryView.getText().toString());
        assertEquals("3", page.imuActivityView.getText().toString());
        // the surface coming up keeps the view's one draw loop, and its going stops that loop
        Thread loop = page.ecgPaperView.drawThread;
        page.ecgPaperView.surfaceCreated(page.ecgPaperView.getHolder());
        assertSame(loop, page.ecgPaperView.drawThread);
        page.ecgPaperView.surfaceDestroyed(page.ecgPaperView.getHolder());
        assertFalse(loop.isAlive());
    }

    @Test
    public void leadOffAlarmsAndLeadOnClearsIt() throws Exception {
        patch.leadOn = false;
        // Twelve seconds of stepping is the time the test allows for the lead-off state to show.
        idle(12000);
        assertEquals(main.getString(R.string.ecg_main_lead_off), ecgPage().statusMsgView.getText().toString());
        // The int is joined in decimal, so the expected text begins "69969".
        assertTrue(notificationTexts().toString(), notificationTexts().contains(0x11151 + " is lead off."));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlarmOneButtonDialog && ShadowDialog.getLatestDialog().isShowing());
        patch.leadOn = true;
        idle(12000);
        assertEquals(main.getString(R.string.ecg_main_normally), ecgPage().statusMsgView.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Lead on must dismiss the alarm and reset the stored notification id to 0.
        assertEquals(0, main.leadOffNotificationId);
    }

    @Test
    public void lostLinkShowsTheDisconnectAlarm() throws Exception {
        // Dropping the link must show alarm type 1 within half a second and leave connected false.
        patch.dropLink();
        idle(500);
        AlarmOneButtonDialog alarm = (AlarmOneButtonDialog) ShadowDialog.getLatestDialog();
        assertTrue(alarm.isShowing());
        assertEquals(1, alarm.alarmType);
        assertFalse(main.connected);
    }

    @Test
    public void lowBatteryIsNotified() throws Exception {
        patch.battery = 20;
        idle(1500);
        // The expected text is the battery_is_low string followed directly by "20%".
        assertTrue(notificationTexts().toString(), notificationTexts().contains(main.getString(R.string.battery_is_low) + "20%"));
    }

    @Test
    public void pagesSwitchAndFinishingOpensTheFinishWaitScreen() throws Exception {
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // Bottom navigation maps diary to page 1 and settings to page 2.
        navigation.setSelectedItemId(R.id.navigation_diary);
        assertEquals(1, main.viewPager.getCurrentItem());
        navigation.setSelectedItemId(R.id.navigation_settings);
        assertEquals(2, main.viewPager.getCurrentItem());
        idle(200);

        main.viewPagerAdapter.settingsPage.getView().findViewById(R.id.measurement_finish_btn).performClick();
        idle(1100);
        // ECG file "0" in the ECG folder is the recording checked after the finish.
        File ecg = new File(StoragePaths.ecgDir + "0");
        // Confirms the finish through the one-button dialog that the finish button brought up.
        ShadowDialog.getLatestDialog().findViewById(R.id.id_popup_one_button_btn).performClick();
        idle(600);
        assertEquals(MeasurementFinishWaitView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the measurement's end releases the link and the recording
        assertFalse(patch.streaming);
        long length = ecg.length();
        idle(3000);
        assertTrue(length > 0);
        // The file must be non-empty and must not grow during three more seconds, which shows that
        // recording has stopped.
        assertEquals(length, ecg.length());
    }

    @Test
    public void afterARestartTheStoredPatchIsFoundFollowedAndItsFirmwareSaved() throws Exception {
        // the process restarts: the link and the manager are gone, the status check's stored device id stays
        PatchManager.instance.deInit();
        PatchManager.instance = null;
        // The device id is stored as the decimal text of 0x11151, so the restarted screen has it
        // to look the patch up.
        FileManager.getInstance(app).setFile(FileUtils.getDeviceIdPath(app), String.valueOf(0x11151));
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Standard error is captured during the restart because the check below looks for a
        // ConcurrentModificationException printed there; finally restores it even if setup throws.
        System.setErr(new PrintStream(errors, true));
        MainActivity restarted;
        try {
            restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle(5000);
        } finally {
            System.setErr(stderr);
        }
        // Five seconds must bring the restarted device to Working and write both firmware versions
        // to their files.
        assertEquals("Working", ((Device) restarted.currentDevice).stateName());
        assertFalse("the scan listener list is not changed while it is walked", errors.toString().contains("ConcurrentModificationException"));
        assertEquals("1.0.3", FileManager.getInstance(app).getFile(FileUtils.getFirmwareVersionPath(app)));
        assertEquals("2.1.0", FileManager.getInstance(app).getFile(FileUtils.getBleFirmwareVersionPath(app)));
    }

    @Test
    public void stripOpensTheDetailScreenWithLiveValues() throws Exception {
        ecgPage().ecgPaperView.performClick();
        idle(600);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ECGMainDetailView.class.getName(), open.getComponent().getClassName());
        // The detail screen is built from the very intent the click started, and it must share the
        // controller's recorder.
        ECGMainDetailView detail = Robolectric.buildActivity(ECGMainDetailView.class, open).setup().get();
        assertSame(PatchManager.instance.controller.recorder, detail.ecgView.ecgDataManager);

        patch.battery = 80;
        patch.activity = 5;
        // Nine seconds let the new values reach the detail screen; after activity is set to 5, the
        // test expects "6", with heart rate still 70.
        idle(9000);
        assertEquals("70", detail.heartRateView.getText().toString());
        assertEquals("6", detail.imuActivityView.getText().toString());
        assertEquals("80%", detail.batteryStatusView.getText().toString());
        patch.leadOn = false;
        idle(12000);
        assertEquals(main.getString(R.string.ecg_main_lead_off), detail.leadOnOffView.getText().toString());
        assertFalse(detail.measurementTimeView.getText().toString().isEmpty());
        // a stopped strip's surface can go
        detail.ecgView.setStreamingSignal(false);
        detail.ecgView.surfaceDestroyed(detail.ecgView.getHolder());

        detail.findViewById(R.id.back_btn).performClick();
        idle(600);
        // The back button must finish the detail screen.
        assertTrue(detail.isFinishing());
    }
}

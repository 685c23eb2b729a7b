/*
 * Runs the whole BLE path against a PatchStandIn installed at a fixed address, with Robolectric's
 * main looper idled so posted work and timers run in virtual time. The first test scans, finds a
 * Device, starts the controller and checks the session, the reported events and the recorded ECG.
 * It then drops the link and checks that the same patch is linked again when it comes back in
 * range. The second test makes the patch silent and checks that the first query is sent again.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.activity.EcgRecorder;
import app.activity.PatchManager;
import app.activity.IpcListenerManager;
import app.activity.RenderListener;
import app.ble.patch.PatchDevice;
import app.ble.patch.PatchDeviceManager;
import app.activity.ConnectionListener;
import device.protocol.Device;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import patch.PatchStandIn;
import support.TestServer;
import patch.SensorFrames;

/** The BLE path as the status check screen drives it, with the patch stand-in at the other end. */
@RunWith(RobolectricTestRunner.class)
public class PatchLinkTest {

    @Before
    public void freshMeasurementFolder() {
        // Fresh folders keep recordings from other tests out of the recorder.
        TestServer.freshFolders();
    }

    @Test
    public void patchIsFoundConnectedAndStreamsIntoTheRecorder() throws Exception {
        // install puts the patch where the app's Bluetooth code finds it; the last constructor
        // argument is passed as given.
        PatchStandIn patch = new PatchStandIn(RuntimeEnvironment.getApplication(), "AA:BB:CC:D1:23:45", 60).install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PatchManager.instance = null;
        IpcListenerManager.instance = null;
        PatchManager manager = PatchManager.getInstance(activity.getApplicationContext());
        manager.initialize(activity);
        // Idling runs the posted service binding, after which the host must hold the Bluetooth
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(manager.host.bluetoothService);

        PatchDeviceManager scanner = (PatchDeviceManager) manager.deviceManager;
        List<PatchDevice> found = new ArrayList<>();
        ConnectionListener onFound = found::add;
        scanner.addScanListener(onFound);
        scanner.startScan();
        // 200 ms of virtual time is enough for the scan to report the patch exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, found.size());
        assertTrue(found.get(0) instanceof Device);
        scanner.removeScanListener(onFound);
        // Scanning stops before the session starts, so later scan checks see only restarts made by
        // the app.
        scanner.stopService();

        Device device = (Device) found.get(0);
        List<String> events = new ArrayList<>();
        // Each callback is logged as a string so the checks below can look for single events.
        device.updateListeners.add(new RenderListener() {
            public void onStart(PatchDevice s) {
            }

            public void onChange(PatchDevice s, int lead) {
                events.add("lead " + lead);
            }

            public void onRange(PatchDevice s, int battery, int x) {
                events.add("battery " + battery);
            }

            public void onToggle(PatchDevice s, boolean on) {
                events.add("link " + on);
            }
        });
        manager.selectedDevice = device;
        manager.startController();
        // Five seconds of virtual time let the session states run through to "Working".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Working", device.stateName());
        assertTrue(events.contains("link true"));
        assertTrue(events.contains("battery 90"));
        assertTrue(events.contains("lead 1"));

        EcgRecorder recorder = manager.controller.recorder;
        int[] samples = recorder.readRange(recorder.firstTime, recorder.firstTime + 500);
        // The first 500 ms hold RATE / 2 samples, which must match the signal the patch started
        // with.
        assertArrayEquals(SensorFrames.ecg(0, PatchStandIn.RATE / 2, PatchStandIn.RATE, 60), samples);

        patch.dropLink();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("link false"));
        // After the link drops, the app must be scanning again so it can find the patch.
        assertTrue(manager.host.scanner.isScanning());

        // back in range while the app still holds the old link: the app links a new device object and its session resumes
        patch.inRange = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The controller's current device is read here, not the old device object.
        assertEquals("Working", ((Device) manager.controller.device).stateName());
        assertTrue(patch.streaming);
    }

    @Test
    public void unansweredQueryIsRepeated() throws Exception {
        PatchStandIn patch = new PatchStandIn(RuntimeEnvironment.getApplication(), "AA:BB:CC:D1:23:46", 60).install();
        // The patch receives commands but sends no replies.
        patch.answering = false;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PatchManager.instance = null;
        IpcListenerManager.instance = null;
        PatchManager manager = PatchManager.getInstance(activity.getApplicationContext());
        manager.initialize(activity);
        shadowOf(Looper.getMainLooper()).idle();
        List<PatchDevice> found = new ArrayList<>();
        ((PatchDeviceManager) manager.deviceManager).addScanListener(found::add);
        ((PatchDeviceManager) manager.deviceManager).startScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        manager.selectedDevice = found.get(0);
        manager.startController();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms only the first query has been sent.
        assertEquals(1, patch.commands.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five more seconds without an answer bring exactly one repeat, and the session stays in
        // the query state.
        assertEquals(2, patch.commands.size());
        assertEquals("Device Information Query", ((Device) found.get(0)).stateName());
    }
}

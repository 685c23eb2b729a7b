/*
 * Walks one finished measurement through the finish-wait, upload and finish screens, using files
 * written straight into the app's folders, and checks what the MeasurementServer holds after each
 * step. setUp empties the folders, clears the PatchManager and IpcListenerManager singletons, and
 * starts the server with measurement M7. It then writes the code, times and device id the screens
 * read back, with user and organization ids of 0. Each screen is built from the Intent the
 * previous one started, which nextScreen fetches. A second test stops the server first and expects
 * the network warning dialog.
 */
package com.zenrenor.mpatchandroidapp.measurementsendview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.activity.IpcListenerManager;
import app.activity.PatchManager;
import app.file.FileManager;
import app.network.Md5Util;
import app.storage.file.FileUtils;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonObject;
import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.scan.PatchDeviceConnectView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.MeasurementServer;
import support.TestServer;

/** Finish-wait, upload and finish screens against the server stand-in, with files laid here. */
@RunWith(RobolectricTestRunner.class)
public class FinishScreensTest {
    private Application app;
    private MeasurementServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServer.freshFolders();
        // Both singletons are static, so clearing them keeps state from an earlier test in the
        // same runner out of this one.
        PatchManager.instance = null;
        IpcListenerManager.instance = null;
        // Sets up Firebase's init provider before any screen is built.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // Device code 69969 matches the device id file written below, and the row starts at status
        // 1, which pressing send later moves to 2.
        server = TestServer.start("M7,69969,2031-03-07 09:30:00,2031-03-08 09:30:00,1");
        FileManager files = FileManager.getInstance(app);
        files.setFile(FileUtils.getMeasurementCodePath(app), "M7");
        files.setFile(FileUtils.getStartTimePath(app), "2031-03-07 09:30:00");
        files.setFile(FileUtils.getEndTimePath(app), "2031-03-08 09:30:00");
        files.setFile(FileUtils.getDeviceIdPath(app), "69969");
        files.setFile(FileUtils.getRequestUserIdPath(app), "0");
        files.setFile(FileUtils.getOrganizationIdPath(app), "0");
    }

    @After
    public void stopServer() {
        server.stop();
    }


    /**
     * Runs the main looper through TestServer.await until an activity start is recorded, then
     * returns that Intent. The one-element array keeps the polled value, because
     * getNextStartedActivity removes each Intent it returns from the queue.
     */
    private Intent nextScreen() throws InterruptedException {
        Intent[] next = new Intent[1];
        TestServer.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Parent folders are created first because freshFolders deleted the ECG, IMU and symptom
     * directories.
     */
    private static File write(String path, byte[] bytes) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void measurementIsSentAndFinished() throws Exception {
        // the server already holds the first ECG file
        File held = write(FileUtils.getEcgDir() + "0", new byte[]{1, 2, 3});
        // This entry's md5 matches ECG file 0. After the upload the server holds exactly two
        // ECGData entries, this one and file 1, so file 0 is not sent again.
        JsonObject heldInfo = new JsonObject();
        heldInfo.addProperty("measurementCode", "M7");
        heldInfo.addProperty("md5sum", Md5Util.md5Hex(new byte[]{1, 2, 3}));
        server.files.get("ECGData").add(new MeasurementServer.StoredFile(heldInfo, new byte[]{1, 2, 3}));
        write(FileUtils.getEcgDir() + "1", new byte[]{4, 5, 6, 7});
        write(FileUtils.getImuDir() + "0", new byte[]{8, 9});
        // The file name carries the record's start and end times, and its JSON body is the single
        // SymptomRecord counted after the upload.
        write(FileUtils.getSymptomDir() + "2031-03-07 100000_2031-03-07 103000.txt",
                ("{\"measurementCode\":\"M7\",\"symptomList\":[\"Headache\"],\"activityList\":[],"
                        + "\"startDateTime\":\"2031-03-07 10:00:00\",\"endDateTime\":\"2031-03-07 10:30:00\"}").getBytes(StandardCharsets.UTF_8));

        MeasurementFinishWaitView wait = Robolectric.buildActivity(MeasurementFinishWaitView.class).setup().get();
        wait.findViewById(R.id.patch_measurement_data_send_btn).performClick();
        Intent upload = nextScreen();
        assertEquals(MeasurementDataSendingView.class.getName(), upload.getComponent().getClassName());
        // Pressing send alone moves the status from 1 to 2, before the upload screen is even
        // built.
        assertEquals(2, server.measurements.get("M7").get("measurementStatus").getAsInt());

        Robolectric.buildActivity(MeasurementDataSendingView.class, upload).setup();
        Intent finish = nextScreen();
        assertEquals(MeasurementFinishView.class.getName(), finish.getComponent().getClassName());
        assertEquals(3, server.measurements.get("M7").get("measurementStatus").getAsInt());
        // The ECG file the server already held is gone locally once the upload screen has moved
        // on.
        assertFalse(held.exists());
        assertEquals(2, server.files.get("ECGData").size());
        // Index 1 is the entry added after the held one, so its md5 must be that of bytes 4, 5, 6,
        // 7 from ECG file 1.
        assertEquals(Md5Util.md5Hex(new byte[]{4, 5, 6, 7}), server.files.get("ECGData").get(1).fields.get("md5sum").getAsString());
        assertEquals(1, server.files.get("IMUData").size());
        assertEquals(1, server.records.get("SymptomRecord").size());

        MeasurementFinishView done = Robolectric.buildActivity(MeasurementFinishView.class, finish).setup().get();
        // Building the finish screen is enough to remove the measurement code file, before any
        // button is pressed.
        assertFalse(new File(FileUtils.getMeasurementCodePath(app)).exists());
        done.findViewById(R.id.measurement_send_finish_btn).performClick();
        // Lets work posted up to 600 ms ahead on the main looper run before the next started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(PatchDeviceConnectView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverDownShowsTheNetworkWarning() throws Exception {
        // The server is stopped before the upload screen exists, so its first request has nothing
        // to reach.
        server.stop();
        Intent upload = new Intent(app, MeasurementDataSendingView.class);
        Robolectric.buildActivity(MeasurementDataSendingView.class, upload).setup();
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String message = app.getString(R.string.check_network_warning);
        // Waits for the message as well as for the dialog showing: this passes only once the
        // one-button popup's text equals check_network_warning.
        TestServer.await(() -> message.contentEquals(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.id_popup_one_button_msg)).getText()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

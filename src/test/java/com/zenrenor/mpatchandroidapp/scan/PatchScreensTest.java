/*
 * Exercises the measurement-code and device-connect screen and the patch status check, using a
 * MeasurementServer that holds CODE1 and a PatchStandIn installed at address AA:BB:CC:D1:11:51.
 * setUp clears the two manager singletons and turns on the GPS provider and overlay drawing
 * through Robolectric's shadows. The tests cover the code validation messages and the path from a
 * found patch through the checks to MainActivity. They also cover lead-on without ECG data, and
 * opening the installer for a downloaded APK.
 */
package com.zenrenor.mpatchandroidapp.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.activity.IpcListenerManager;
import app.activity.PatchManager;

import com.google.firebase.provider.FirebaseInitProvider;
import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.main.MainActivity;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import patch.PatchStandIn;
import server.MeasurementServer;
import support.TestServer;

/** The device-connect and status-check screens, with the server and patch stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PatchScreensTest {
    private Application app;
    private MeasurementServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServer.freshFolders();
        PatchManager.instance = null;
        IpcListenerManager.instance = null;
        // the patch's id is the end of its address: 0x11151
        server = TestServer.start("CODE1," + 0x11151 + ",2031-03-07 09:30:00,2031-03-08 09:30:00,0");
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        new PatchStandIn(app, "AA:BB:CC:D1:11:51", 70).install();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }


    /**
     * Types the code, presses search, advances the main looper's clock by 600 ms and returns the
     * status line as it reads right then. Checks made without a server call can be read straight
     * from the result, while server answers have to be awaited by the caller.
     */
    private static String submit(PatchDeviceConnectView view, String code) throws InterruptedException {
        ((EditText) view.findViewById(R.id.measurement_code_edit)).setText(code);
        view.findViewById(R.id.search_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return ((TextView) view.findViewById(R.id.device_connect_status_msg)).getText().toString();
    }

    @Test
    public void codeChecksShowTheirMessages() throws Exception {
        PatchDeviceConnectView view = Robolectric.buildActivity(PatchDeviceConnectView.class).setup().get();
        // An empty code gives the not-valid message, and a 41-character code gives the over-length
        // message.
        assertEquals(view.getString(R.string.device_search_status_connect_fail_measurement_code_is_not_valid), submit(view, ""));
        assertEquals(view.getString(R.string.device_search_status_connect_fail_over_length), submit(view, "12345678901234567890123456789012345678901"));
        TextView status = view.findViewById(R.id.device_connect_status_msg);
        // An unknown code passes the local checks, and the same not-valid message only arrives
        // after the server answers, so its return value is ignored and the status line is awaited
        // instead.
        submit(view, "UNKNOWN");
        TestServer.await(() -> status.getText().toString().equals(view.getString(R.string.device_search_status_connect_fail_measurement_code_is_not_valid)));
    }

    @Test
    public void codeFindsThePatchAndTheChecksLeadToTheMainScreen() throws Exception {
        PatchDeviceConnectView connect = Robolectric.buildActivity(PatchDeviceConnectView.class).setup().get();
        View connectButton = connect.findViewById(R.id.device_connect_btn);
        submit(connect, "CODE1");
        // The connect button only has a click listener once the search has found the patch, so its
        // presence marks the end of the search.
        TestServer.await(connectButton::hasOnClickListeners);
        connectButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PatchStatusCheck.class.getName(), next.getComponent().getClassName());

        PatchStatusCheck check = Robolectric.buildActivity(PatchStatusCheck.class, next).setup().get();
        // All three readiness flags must be set before the battery text is read, and that text
        // must then be 90%.
        TestServer.await(() -> check.batteryReady && check.connectionReady && check.ecgReady);
        assertEquals("90%", check.batteryValueText.getText().toString());
        check.startButtonLayout.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent[] main = new Intent[1];
        TestServer.await(() -> (main[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
        assertEquals(1, server.measurements.get("CODE1").get("measurementStatus").getAsInt());
    }

    @Test
    public void leadOnWithoutEcgDataLeavesTheEcgCheckOpenAndExitTellsTheListeners() {
        // Built with no Intent; battery readiness is set by hand, and device event 1 is sent with
        // a null device. This must mark the connection ready while the ECG check stays open.
        PatchStatusCheck check = Robolectric.buildActivity(PatchStatusCheck.class).setup().get();
        boolean[] told = new boolean[1];
        check.listeners.add(device -> told[0] = device == null);
        check.batteryReady = true;
        check.deviceEventListener.onChange(null, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(check.connectionReady);
        assertFalse(check.ecgReady);
        // Back is pressed twice before the check; the added listener sets told only when it is
        // called with a null device.
        check.onBackPressed();
        check.onBackPressed();
        assertTrue(told[0]);
    }

    @Test
    public void downloadedUpdateOpensTheInstaller() throws Exception {
        PatchDeviceConnectView connect = Robolectric.buildActivity(PatchDeviceConnectView.class).setup().get();
        // An empty file is enough here, as the test only checks that installApk starts an
        // ACTION_VIEW Intent.
        File apk = new File(Environment.getExternalStorageDirectory(), "update.apk");
        apk.createNewFile();
        connect.installApk(apk);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
    }
}

/*
 * Starts IntroActivity under Robolectric and checks which screen it opens next. setUp grants every
 * listed permission, exempts the app from battery optimizations, enables Bluetooth, GPS and
 * overlays, and starts a MeasurementServer with three codes whose statuses are 0, 1 and 2. Each
 * routing test stores a measurement code, and optionally an end time or a status, then reads the
 * next started activity. The remaining tests take away one permission or the exemption to reach
 * the terms and battery prompts, and check when the alarm receiver relaunches the app.
 */
package com.zenrenor.mpatchandroidapp.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import app.file.FileManager;
import app.storage.StoragePaths;
import app.storage.file.FileUtils;

import com.zenrenor.mpatchandroidapp.main.AlarmRecever;
import com.zenrenor.mpatchandroidapp.main.MainActivity;
import com.zenrenor.mpatchandroidapp.measurementsendview.MeasurementFinishWaitView;
import com.zenrenor.mpatchandroidapp.scan.PatchDeviceConnectView;
import com.zenrenor.mpatchandroidapp.spatchhost.BluetoothLeService;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import server.MeasurementServer;
import support.TestServer;

/** IntroActivity as Android starts it, with the user having granted what the app asks for. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    /**
     * All of these are granted together in setUp; the terms test takes one back.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Manifest.permission.WAKE_LOCK,
            Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.FOREGROUND_SERVICE};
    private Application app;
    private MeasurementServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServer.freshFolders();
        // WAIT has a future window and status 0, RUN a window running to 2099 and status 1, and
        // DONE a past window and status 2.
        server = TestServer.start("WAIT,70001,2031-03-07 09:30:00,2031-03-08 09:30:00,0",
                "RUN,70001,2020-03-07 09:30:00,2099-03-08 09:30:00,1",
                "DONE,70001,2020-03-07 09:30:00,2020-03-08 09:30:00,2");
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The exemption, Bluetooth, GPS and overlay settings are all on by default; individual
        // tests turn one off to reach the prompt it guards.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void storeCode(String code) {
        // Stores the code through FileManager at the measurement code path, where the intro reads
        // it.
        FileManager.getInstance(app).setFile(FileUtils.getMeasurementCodePath(app), code);
    }

    /** Starts the launcher screen and returns the class of the next screen it opens. */
    private Class<?> routeFromIntro() throws Exception {
        Robolectric.buildActivity(IntroActivity.class).setup();
        // Runs a second of the intro's main-thread work, including work posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent[] next = new Intent[1];
        // The next screen is chosen after the server answers on another thread, so the test polls;
        // the one-element array lets the lambda hand out the intent, because a lambda cannot
        // assign a local variable.
        TestServer.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return Class.forName(next[0].getComponent().getClassName());
    }

    @Test
    public void routesByTheServersMeasurementStatus() throws Exception {
        storeCode("WAIT");
        assertEquals(PatchDeviceConnectView.class, routeFromIntro());
        // Clears stored files between routes, so state written by one start does not steer the
        // next.
        TestServer.freshFolders();
        storeCode("RUN");
        assertEquals(MainActivity.class, routeFromIntro());
        TestServer.freshFolders();
        storeCode("DONE");
        assertEquals(MeasurementFinishWaitView.class, routeFromIntro());
    }

    @Test
    public void runningMeasurementPastItsStoredEndGoesToTheFinishScreen() throws Exception {
        storeCode("RUN");
        // The stored end of 2020-01-01 is in the past, although the server's RUN window runs to
        // 2099; the expected route is the finish screen.
        FileManager.getInstance(app).setFile(FileUtils.getEndTimePath(app), "2020-01-01 00:00:00");
        assertEquals(MeasurementFinishWaitView.class, routeFromIntro());
    }

    @Test
    public void withoutNetworkTheStoredStatusRoutes() throws Exception {
        // With no active network, the stored status 2 is expected to decide the route over the
        // server's RUN.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        storeCode("RUN");
        FileManager.getInstance(app).setFile(FileUtils.getMeasurementStatusPath(app), "2");
        assertEquals(MeasurementFinishWaitView.class, routeFromIntro());
    }

    @Test
    public void unreadableStoredCodeRoutesByTheStoredStatus() throws Exception {
        // Writes "00" into the info file as is, not through CryptoUtil.encrypt; with no usable
        // code, the stored status 2 is expected to decide the route.
        FileUtils.writeFile(StoragePaths.configDir + "info", "00", false);
        FileManager.getInstance(app).setFile(FileUtils.getMeasurementStatusPath(app), "2");
        assertEquals(MeasurementFinishWaitView.class, routeFromIntro());
    }

    @Test
    public void declinedTermsEndTheApp() {
        // Taking back fine location is expected to send the intro to the terms screen, started for
        // a result.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent terms = shadowOf(intro.get()).getNextStartedActivityForResult().intent;
        assertEquals(AcceptanceOfTermsActivity.class.getName(), terms.getComponent().getClassName());
        // A cancelled result from the terms screen must finish the intro.
        shadowOf(intro.get()).receiveResult(terms, Activity.RESULT_CANCELED, null);
        assertTrue(intro.get().isFinishing());
    }

    @Test
    public void batteryWhitelistIsAskedAgainUntilGranted() {
        // Without the exemption, the intro starts the system request, and after a cancelled result
        // it must start the same request again.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent ask = shadowOf(intro.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        shadowOf(intro.get()).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(intro.get()).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void alarmRelaunchesTheAppOnlyWhenTheServiceIsNotRunning() {
        // With no running services listed, the receiver starts IntroActivity.
        new AlarmRecever().onReceive(app, new Intent());
        assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BluetoothLeService.class);
        // getNextStartedActivity already removed the first intent from the queue, so the null
        // below means this second call started nothing once BluetoothLeService is listed as
        // running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        new AlarmRecever().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

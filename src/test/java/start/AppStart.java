/*
 * Runs the app from its launcher Intent under Robolectric and follows each screen it opens until
 * one opens no other, then prints that screen's visible texts. It starts a MeasurementServer with
 * measurement M-0001, taking the status from the start.status property or 0 if unset. It also
 * installs a PatchStandIn, grants the permissions and sets the battery, GPS and overlay settings.
 * Each pass of the loop builds the activity named by the last Intent and polls for the next start
 * in the app's own package, for up to five seconds of wall time.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.file.FileManager;
import app.storage.file.FileUtils;

import com.google.firebase.provider.FirebaseInitProvider;
import com.zenrenor.mpatchandroidapp.intro.IntroActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import patch.PatchStandIn;
import server.MeasurementServer;
import support.TestServer;

/**
 * Starts the app on its Robolectric host: the server stand-in with one measurement, the patch
 * stand-in, the permissions a user grants, then IntroActivity as the launcher starts it. Each
 * screen the app opens is started in turn until the app waits for its user; that screen is
 * printed. Run: mvn -q test -Dtest=AppStart [-Dstart.status=0|1|2] (no status: a fresh install).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String status = System.getProperty("start.status");
        // The start and end times are set wide apart so the measurement window covers any time the
        // run happens at.
        MeasurementServer server = TestServer.start("M-0001," + 0x11151 + ",2020-01-01 09:00:00,2099-01-01 09:00:00," + (status == null ? "0" : status));
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        new PatchStandIn(app, "AA:BB:CC:D1:11:51", 70).install();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Manifest.permission.WAKE_LOCK,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.FOREGROUND_SERVICE);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowSettings.setCanDrawOverlays(true);
        // The code file is written only when a status is given, so even a run with status 0 starts
        // from a stored code.
        if (status != null) FileManager.getInstance(app).setFile(FileUtils.getMeasurementCodePath(app), "M-0001");

        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, IntroActivity.class);
        Activity shown = null;
        while (next != null) {
            // The screen class is loaded from the Intent's component, so only explicit Intents can
            // be followed.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(screen, next).setup().get();
            long until = System.currentTimeMillis() + 5000;
            next = null;
            // Each poll advances the looper by 200 ms and sleeps 20 ms of real time so replies
            // from other threads can land. The deadline is wall-clock time, so a screen that
            // starts nothing within five seconds ends the loop and is the one printed.
            while (next == null && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(20);
                Intent started = shadowOf(app).getNextStartedActivity();
                // Implicit starts and starts of other packages' activities are dropped, and
                // polling goes on for the same screen.
                if (started != null && started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                    next = started;
                }
            }
        }
        StringBuilder texts = new StringBuilder();
        collect(shown.getWindow().getDecorView(), texts);
        System.out.println("SCREEN " + shown.getClass().getSimpleName() + texts);
        server.stop();
    }

    /**
     * Walks the views depth-first from the decor view, skipping any view that is not visible along
     * with all its children. Only TextViews with non-empty text are added, each on its own
     * indented line.
     */
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}

package support;

import android.os.Looper;

import app.network.ServerApiInterface;
import app.storage.StoragePaths;
import app.storage.file.FileUtils;
import app.util.AppUtils;

import java.io.File;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import server.MeasurementServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the server stand-in on loopback for a test and points the app's base-URL setting at it. */
public final class TestServer {
    private TestServer() {
    }

    /** Each line: measurementCode,deviceCode,startDateTime,endDateTime,measurementStatus */
    public static MeasurementServer start(String... measurements) throws Exception {
        Path data = Files.createTempFile("measurements", ".csv");
        // One argument per line, with no header row.
        Files.write(data, Arrays.asList(measurements), StandardCharsets.UTF_8);
        MeasurementServer server = new MeasurementServer(data);
        System.setProperty(ServerApiInterface.BASE_URL_SETTING, server.start());
        // Cleared after the setting changes, so an instance held from an earlier start is not
        // reused.
        ServerApiInterface.instance = null;
        return server;
    }

    /**
     * Empties the app's folder on external storage. Its path is kept in two classes, each fixed
     * when that class is first loaded, so under one test runner the two can differ: both go.
     */
    public static void freshFolders() {
        AppUtils.deleteRecursive(new File(StoragePaths.rootDir));
        AppUtils.deleteRecursive(new File(FileUtils.getConfigDir()).getParentFile());
    }

    /**
     * Runs the main looper, 100 ms of its clock at a time, until the condition holds (network
     * answers arrive on other threads).
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock limit. Each pass runs 100 ms of looper time and sleeps at least 5 ms, so
        // there are at most about 4000 passes, up to 400 s of looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }
}

/*
 * Builds a fresh PatchManager, SPatchDevice and PatchController for each test. Before that, the
 * static instances are nulled so getInstance creates new ones. Frames from SensorFrames go in
 * through handleData, as link bytes would. A RenderListener records lead changes (onChange) and
 * battery values (onRange), and the account listeners collect heart rate strings. Results are read
 * back from the EcgRecorder by time, or from its session's beat container and record table.
 */
package app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import app.ble.patch.PatchDevice;
import app.device.spatch.SPatchDevice;
import app.device.spatch.SyncFrameBuffer;
import app.storage.StoragePaths;
import app.storage2.ActivityContext;
import app.ble.patch.PatchDeviceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import patch.SensorFrames;
import support.TestServer;

/** The recording pipeline as PatchController joins it, fed with S-PATCH frames built here. */
@RunWith(RobolectricTestRunner.class)
public class RecordingPipelineTest {
    /**
     * At 250 samples per second, each 125-sample packet covers half a second.
     */
    private static final int RATE = 250;
    private SPatchDevice device;
    private EcgRecorder recorder;
    private final List<Integer> leads = new ArrayList<>();
    private final List<Integer> batteries = new ArrayList<>();
    private final List<String> heartRates = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clears the storage folders so no recording from an earlier test is read back.
        TestServer.freshFolders();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context context = activity.getApplicationContext();
        // Nulling both singletons forces getInstance to build new managers with this test's
        // activity.
        PatchManager.instance = null;
        IpcListenerManager.instance = null;
        PatchManager manager = PatchManager.getInstance(context);
        manager.host = new ActivityContext(activity, StoragePaths.rootDir);
        manager.deviceManager = new PatchDeviceManager(context, manager.host, manager.host);
        // The last constructor argument is passed as given.
        device = new SPatchDevice(new PatchInfo("S-PATCH_1", "AA:BB:CC:DD:EE:FF", null, 2), manager.host);
        PatchController controller = new PatchController(context, device, manager.defaultListener, manager.heartRateListener);
        recorder = controller.recorder;
        device.updateListeners.add(new RenderListener() {
            public void onStart(PatchDevice s) {
            }

            public void onChange(PatchDevice s, int lead) {
                leads.add(lead);
            }

            public void onRange(PatchDevice s, int battery, int x) {
                batteries.add(battery);
            }

            public void onToggle(PatchDevice s, boolean on) {
            }
        });
        // heartRates::add collects every heart rate string given to the account listeners.
        IpcListenerManager.instance.accountListeners.add(heartRates::add);
    }

    private void send(int sequence, int[] samples) {
        device.handleData(SensorFrames.framed(SensorFrames.packet(0x10, sequence, 72, 900, RATE, samples)));
    }

    private int[] read(int first, int count) {
        // Turns sample positions into milliseconds from firstTime. For example, read(125, 125)
        // covers firstTime+500 to firstTime+1000.
        long t = recorder.firstTime;
        return recorder.readRange(t + first * 1000L / RATE, t + (first + count) * 1000L / RATE);
    }

    @Test
    public void framesAreRecordedAndGapsZeroFilled() {
        int[] one = SensorFrames.ecg(0, 125, RATE, 60);
        int[] two = SensorFrames.ecg(125, 125, RATE, 60);
        send(1, one);
        send(2, two);
        assertArrayEquals(one, read(0, 125));
        assertArrayEquals(two, read(125, 125));

        // sequence 3 and 4 are missing: two units of 128 zero samples go in before sequence 5
        int[] five = SensorFrames.ecg(250, 125, RATE, 60);
        send(5, five);
        // The gap starts after the 250 samples of packets 1 and 2, so packet 5's samples begin at
        // 250 + 256 = 506.
        assertArrayEquals(new int[256], read(250, 256));
        assertArrayEquals(five, read(506, 125));
        // The battery value must have been reported and lie between 1 and 100.
        assertTrue(batteries.size() > 0 && batteries.get(0) >= 1 && batteries.get(0) <= 100);
    }

    @Test
    public void heartRateReachesTheAccountListeners() throws Exception {
        // Eight packets give four seconds of signal at 72 beats per minute. await polls until the
        // string "72" has been delivered.
        for (int seq = 1; seq <= 8; seq++) send(seq, SensorFrames.ecg(seq * 125L, 125, RATE, 72));
        TestServer.await(() -> heartRates.contains("72"));
    }

    @Test
    public void realSignalTurnsTheLeadOnAndAFlatOneOff() {
        int seq = 1;
        for (; seq <= 8; seq++) send(seq, SensorFrames.ecg(seq * 125L, 125, RATE, 60));
        // A real signal must produce exactly one lead change, to on.
        assertEquals(Arrays.asList(1), leads);
        int[] flat = new int[125];
        // A constant value has no swing at all, so these packets must turn the lead off.
        Arrays.fill(flat, 2048);
        for (; seq <= 30; seq++) send(seq, flat);
        assertEquals(Arrays.asList(1, 0), leads);
    }

    @Test
    public void beatsAreFiledAndFoundByTime() throws Exception {
        BeatDetectContainer beats = recorder.session.beatContainer;
        // three batches before the writer has run: all of them reach the file
        for (int b = 0; b < 3; b++) beats.addBeats(new int[]{b * 500, b * 500 + 250}, new float[]{1, 1});
        File file = new File(beats.filePath, beats.fileName);
        // Each beat takes 8 bytes in the file: 3 batches of 2 beats give 48 bytes.
        TestServer.await(() -> file.length() == 6 * 8);

        // a range in the middle gives the beats from its start on, and an empty range none
        long t = beats.startTimeMillis;
        List<Integer> found = new ArrayList<>();
        for (BeatItem beat : beats.getBeatsBetween(t + 1100, t + 3100)) found.add(((BeatDetectData) beat).timestamp);
        assertEquals(Arrays.asList(250, 500), found);
        // An end before the start must give an empty list rather than fail.
        assertTrue(beats.getBeatsBetween(t + 3100, t + 1100).isEmpty());

        // more beats than the window holds: the store starts over and keeps filing
        int[] many = new int[250];
        // Beats at 1500, 1750 and on up to 63750, then two more; the file must grow by all 252
        // records.
        for (int i = 0; i < many.length; i++) many[i] = 1500 + i * 250;
        beats.addBeats(many, new float[many.length]);
        beats.addBeats(new int[]{70000, 70250}, new float[]{1, 1});
        TestServer.await(() -> file.length() == (6 + 250 + 2) * 8);
    }

    @Test
    public void recordsAreReadUpToARecordAtTheEndTime() throws Exception {
        recorder.onChange(device, 1);
        // The pause keeps the two records' timestamps apart.
        Thread.sleep(5);
        recorder.onChange(device, 0);
        RecordTable table = recorder.session.recordTable;
        // Reading from the first record's time to the second's must include the record at the end
        // time.
        assertEquals(2, recorder.readRecords(table.getRecord(0).timestamp, table.getRecord(1).timestamp).length);
    }

    @Test
    public void aFrameEndsAtItsEndMarker() {
        byte[] packet = SensorFrames.packet(0x10, 1, 72, 900, RATE, SensorFrames.ecg(0, 125, RATE, 60));
        byte[] framed = SensorFrames.framed(packet);
        SyncFrameBuffer buffer = new SyncFrameBuffer();
        for (byte b : framed) buffer.pendingBytes.add(b);
        // Four bytes after the end marker must not end up in the polled frame.
        for (int b = 1; b <= 4; b++) buffer.pendingBytes.add((byte) b);
        buffer.parseBuffer();
        assertArrayEquals(framed, buffer.pollFrame());
    }
}

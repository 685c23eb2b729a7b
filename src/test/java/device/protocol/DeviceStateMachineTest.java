/*
 * Builds an MC100 Device on a Robolectric activity and feeds it response frames through
 * handleData, with no Bluetooth link, checking the state name after each one. answer puts a
 * command code, a one-byte payload length and the payload into a body that
 * CommandBuilder.instance.wrap frames. One test steps from Device Information Query through Mode
 * Setting, Registration and Start to Working. The other lets five seconds of looper time pass with
 * no answer and expects a new state object with the same name.
 */
package device.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.os.Looper;

import app.activity.PatchInfo;
import app.device.states.State;
import app.storage.StoragePaths;
import app.storage2.ActivityContext;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import patch.SensorFrames;

import static org.robolectric.Shadows.shadowOf;

/** The MC100 session state machine, fed with the patch's answers as frames (no BLE link). */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateMachineTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityContext host = new ActivityContext(activity, StoragePaths.rootDir);
        device = new Device(activity, new PatchInfo("X-MC100", "AA:BB:CC:DD:EE:FF", null, 2), host, host);
    }

    private void answer(Command command, byte... payload) {
        // Byte 0 holds the command code, byte 1 the length, byte 2 stays zero and the payload
        // starts at byte 3. A 16-byte key therefore gives a 19-byte body with length 16. The
        // composite frame below uses byte 2 as the high length byte.
        byte[] body = new byte[3 + payload.length];
        body[0] = (byte) command.code;
        body[1] = (byte) payload.length;
        System.arraycopy(payload, 0, body, 3, payload.length);
        device.handleData(CommandBuilder.instance.wrap(body));
    }

    @Test
    public void sessionGoesFromDeviceInformationToWorking() {
        device.notifyConnection(true);
        device.updateListeners.get(0).onStart(device);
        assertEquals("Device Information Query", device.stateName());
        answer(Command.ReadResponse, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 1);
        assertEquals("Mode Setting", device.stateName());
        answer(Command.Write1ByteAddress);
        assertEquals("Registration", device.stateName());
        answer(Command.ResponseTransferKey, new byte[16]);
        assertEquals("Start", device.stateName());
        // A composite answer carries a whole sensor packet whose length can exceed one byte, so
        // the length is split into a low byte and a high byte in bytes 1 and 2.
        byte[] packet = SensorFrames.packet(0x10, 1, 72, 80, 256, SensorFrames.ecg(0, 128, 256, 60));
        byte[] composite = new byte[3 + packet.length];
        composite[0] = (byte) Command.Composite.code;
        composite[1] = (byte) packet.length;
        composite[2] = (byte) (packet.length >> 8);
        System.arraycopy(packet, 0, composite, 3, packet.length);
        device.handleData(CommandBuilder.instance.wrap(composite));
        assertEquals("Working", device.stateName());
        assertEquals(80, device.battery);
    }

    @Test
    public void noAnswerRetriesTheState() {
        device.selectState("Device Information Query");
        State first = device.getState();
        // Five seconds of looper time with no answer: the state keeps its name but is a different
        // object, so it was entered again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Device Information Query", device.stateName());
        assertNotSame(first, device.getState());
    }
}

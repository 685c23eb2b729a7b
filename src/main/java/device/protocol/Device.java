/*
 * Drives one MC100 patch from raw link bytes to app listeners. handleData feeds bytes to
 * FrameParser and passes each complete, known frame to the current State. States come from lookup
 * by name and call back into the methods here: queryDeviceInfo then processInfo, setMode then
 * sendFrame, startRegistration then storeKey, and beginStart, after which processFrame decodes the
 * stream. The fields current, modePending, lastSequence, battery and leadOn carry the session
 * between these calls. selectState always exits the previous state before it enters the next one.
 */
package device.protocol;

import android.content.Context;

import app.activity.ActivityType;
import app.activity.BeatProcessor;
import app.activity.BeatSettings;
import app.activity.PatchHost;
import app.activity.PayloadListener;
import app.activity.FileLogger;
import app.activity.Marker;
import app.activity.NamedPart;
import app.activity.PatchInfo;
import app.activity.ProgressAware;
import app.activity.RenderListener;
import app.activity.SensorValue;
import app.activity.TrackMap;
import app.ble.patch.PatchConnector;
import app.ble.patch.PatchDevice;
import app.ble.patch.PatchLookup;
import app.device.payload.Payload;
import app.device.spatch.SensorPacket;
import app.device.states.State;
import app.device.states.StateFactory;
import app.heartrate.LeadOnOffDetector;
import app.storage.file.Logger;
import app.storage2.ActivityContext;

import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * The MC100 patch. Once its link is up it runs the session state machine (device information,
 * mode setting, registration, start, working); the streamed Composite frames carry sensor packets
 * in the S-PATCH layout: ECG (data type 0x10, with heart rate and battery percent), activity
 * (data type 0x30) and beats (data type 0x80).
 */
public class Device extends PatchDevice implements Marker, BeatSettings, PatchConnector {
    /**
     * Application context handed in by the caller.
     */
    public final Context context;
    public final PatchHost host;
    public final FrameParser parser = new FrameParser();
    /**
     * Receives the activity packets (data type 0x30) built in processFrame.
     */
    public final ArrayList<PayloadListener> imuListeners = new ArrayList<>();
    /**
     * Receives the device information TrackMap built in processInfo.
     */
    public BeatProcessor statusListener;
    public PatchLookup lookup;
    /**
     * Null before the first selectState and after release; while it is null, handleData drops
     * every frame.
     */
    public State current;
    public boolean modeSupported;
    public boolean modePending;
    /**
     * A random 16-byte key made once per Device object and sent by startRegistration.
     */
    public byte[] hostKey = new byte[16];
    /**
     * Set only through storeKey, which requires exactly 16 bytes.
     */
    public byte[] sessionKey;
    /**
     * Zero means no ECG packet has arrived since beginStart, so gap detection is skipped for the
     * first packet.
     */
    public int lastSequence;
    /**
     * Last battery value taken from the ECG packets' event code; starts at 0.
     */
    public int battery;
    /**
     * Stays null until the detector gives a verdict, so the first verdict is always broadcast.
     */
    public Boolean leadOn;

    public Device(Context context, PatchInfo info, ProgressAware manager, PatchHost host) {
        super(info, manager, 275.0f, 256.0f, 256.0f, 128, new LeadOnOffDetector());
        this.context = context;
        this.host = host;
        this.lookup = new StateFactory(this, this);
        // SecureRandom fills the key in place.
        new SecureRandom().nextBytes(hostKey);
        // the session starts when the link is up
        updateListeners.add(new RenderListener() {
            @Override
            public void onStart(PatchDevice s) {
                // Each link start begins the session anew, because selectState exits whatever
                // state was running.
                selectState("Device Information Query");
            }

            @Override
            public void onChange(PatchDevice s, int index) {
            }

            @Override
            public void onRange(PatchDevice s, int start, int end) {
            }

            @Override
            public void onToggle(PatchDevice s, boolean value) {
            }
        });
    }

    public static boolean isSupported(PatchInfo info) {
        // False for a null info or a null name; otherwise only names ending in "-MC100" match.
        return info != null && info.name != null && info.name.endsWith("-MC100");
    }

    public void addDataListener(PayloadListener listener) {
        // The contains check keeps a listener from being added twice, so it gets each payload
        // once.
        if (!imuListeners.contains(listener)) imuListeners.add(listener);
    }

    public void removeDataListener(PayloadListener listener) {
        imuListeners.remove(listener);
    }

    public void setStatusListener(BeatProcessor listener) {
        this.statusListener = listener;
    }

    // ---- link ----

    @Override
    public void connect() throws NamedPart {
        ((ActivityContext) manager).connect(deviceInfo.address, this);
    }

    /** Stops the state machine and leaves the link. */
    @Override
    public void release() {
        // The state is exited before being cleared so it can stop its own work; later frames are
        // then ignored.
        if (current != null) current.exit();
        current = null;
        ((ActivityContext) manager).disconnect(deviceInfo.address, this);
    }

    @Override
    public void handleData(byte[] data) {
        // The parser keeps partial frames between calls; the loop drains every complete frame in
        // arrival order.
        parser.feed(data);
        while (!parser.frames.isEmpty()) {
            Frame frame = parser.frames.remove(0);
            // Frames whose code is not in Command have a null command and are dropped here.
            if (current != null && frame.command != null) current.onFrame(frame);
        }
    }

    public void write(byte[] bytes) {
        try {
            // Write failures are logged rather than thrown, so a state's onEnter goes on after a
            // failed send.
            writeData(bytes);
        } catch (NamedPart e) {
            log("ERROR", e.getMessage());
        }
    }

    // ---- state machine ----

    @Override
    public void selectState(String name) {
        if (current != null) current.exit();
        // The new state comes from lookup by name and is entered only after the old one has
        // exited.
        current = (State) lookup.findState(name);
        log("INFO", "State: " + current.name);
        current.onEnter();
    }

    @Override
    public State getState() {
        return current;
    }

    public String stateName() {
        return current == null ? "" : current.name;
    }

    public void log(String level, String message) {
        Logger.info("Device", level + " " + message);
        FileLogger.log(level, message);
    }

    /** Asks for the device information block: firmware, BLE firmware and mode support. */
    public void queryDeviceInfo() {
        write(CommandBuilder.instance.buildDataRequest(0, 7));
    }

    /** Payload: firmware major, minor, patch, BLE firmware major, minor, patch, mode support. */
    public void processInfo(Frame frame) {
        byte[] p = frame.payload;
        // A payload shorter than seven bytes is ignored and leaves modeSupported as it was.
        if (p.length < 7) return;
        // Example: payload 1,2,3,4,5,6,1 gives firmware "1.2.3", BLE firmware "4.5.6" and
        // modeSupported true.
        modeSupported = p[6] != 0;
        TrackMap info = new TrackMap("DeviceInfo[" + getDeviceId() + "]");
        ((SensorValue) info.getOrCreateTrack("Firmware ID")).text = p[0] + "." + p[1] + "." + p[2];
        ((SensorValue) info.getOrCreateTrack("BLE FW")).text = p[3] + "." + p[4] + "." + p[5];
        if (statusListener != null) statusListener.process(this, 3, info);
    }

    public void setMode(int address, int value) {
        // Set before the write so an answer arriving at once still clears it in sendFrame.
        modePending = true;
        write(CommandBuilder.instance.buildWriteData(address, new byte[]{(byte) value}));
    }

    /** True when the frame acknowledges the mode setting. */
    public boolean sendFrame(Frame frame) {
        // Any Write1ByteAddress frame counts as the acknowledgement; its payload is not checked.
        if (frame.command != Command.Write1ByteAddress) return false;
        modePending = false;
        return true;
    }

    public void startRegistration() {
        write(CommandBuilder.instance.buildRegisterHostKey(hostKey));
    }

    public void storeKey(byte[] key) {
        if (key == null || key.length != 16) throw new IllegalArgumentException("Invalid session key");
        // Cloned so later changes to the caller's array do not alter the stored key.
        sessionKey = key.clone();
    }

    /** Asks the patch to stream its ECG. */
    public void beginStart() {
        // Resetting to 0 keeps the first packet of the new stream from being reported as a
        // sequence gap.
        lastSequence = 0;
        write(CommandBuilder.instance.buildTypedDataRequest(0, 0, SensorType.ECG));
    }

    public boolean canStart() {
        // True when FirmwarePathHolder yields a firmware path for this device.
        return new FirmwarePathHolder(this, host).firmwarePath != null;
    }

    /** Stops the patch's stream by resetting it. */
    public void abort() {
        write(CommandBuilder.instance.buildSoftReset());
    }

    /** Starts the session again from the device information query. */
    public void reset() {
        // A fresh StateFactory builds new state objects before the session restarts.
        lookup = new StateFactory(this, this);
        selectState("Device Information Query");
    }

    /** Decodes a Composite frame's sensor packet and hands it to the listeners. */
    public void processFrame(Frame frame) {
        if (frame.command != Command.Composite) return;
        SensorPacket packet = new SensorPacket(deviceInfo.name, deviceInfo.address, frame.payload);
        // Only valid packets with device type 0x10 go further.
        if (!packet.valid || packet.deviceType != 0x10) return;
        // The cast makes 0x80 a byte value so it can match dataType; beat packets go out as raw
        // and float values.
        if (packet.dataType == (byte) 0x80) {
            notifySamples(packet.rawValues, packet.floatValues);
            return;
        }
        if (packet.dataType == 0x30) {
            // The first activity sample becomes the third byte of a three-byte payload.
            Payload payload = new Payload(ActivityType.values()[0]);
            payload.data = new byte[]{0, 0, (byte) packet.samples[0]};
            // Iterates over a copy so a listener may remove itself during dispatch.
            for (PayloadListener listener : new ArrayList<>(imuListeners)) listener.onData(payload);
            return;
        }
        if (packet.dataType != 0x10) return;
        int sequence = packet.sequenceNumber;
        // The event code carries the battery value; listeners hear of it only when it changes.
        if (packet.eventCode != battery) {
            battery = packet.eventCode;
            notifyValues(battery, 0);
        }
        // Example: with lastSequence 2 and an incoming 5, notifyEventData(2, 5) reports the
        // missing packets 3 and 4.
        if (lastSequence > 0 && sequence != lastSequence + 1) notifyEventData(lastSequence, sequence);
        leadDetector.onSensorData(this, System.currentTimeMillis(), lastSequence, sequence, packet.samples);
        // Broadcasts only on a change. Comparing against a null leadOn makes the first verdict
        // count as a change.
        if (leadDetector.leadOn != null && !leadDetector.leadOn.equals(leadOn)) {
            leadOn = leadDetector.leadOn;
            broadcastLeadStatus(leadOn ? 1 : 0);
        }
        notifyData(System.currentTimeMillis(), lastSequence, sequence, packet.samples);
        // Rates from 30 to 300 are passed on, and only on sequences 4, 8, 12 and so on, so at most
        // once per four packets.
        if (30 <= packet.heartRate && packet.heartRate <= 300 && sequence % 4 == 0) notifyProgress(packet.heartRate);
        // Updated last so every call above still sees the previous sequence.
        lastSequence = sequence;
    }
}

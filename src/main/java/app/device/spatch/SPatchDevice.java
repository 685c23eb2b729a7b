/*
 * Turns the byte stream of a patch sensor into readings. handleData appends each chunk to
 * frameBuffer, lets it split frames at sync markers, then drains every queued frame into a
 * SensorPacket. Sample packets (device and data type 0x10) drive battery smoothing, a sequence-gap
 * check, lead detection through analyzer, sample delivery and a throttled heart-rate report; data
 * type 0x80 packets deliver paired int and float values. lastSequence and leadOn carry state from
 * one packet to the next, so packets must be handled in arrival order.
 */
package app.device.spatch;

import app.activity.ProgressAware;
import app.activity.NamedPart;
import app.activity.PatchInfo;
import app.activity.DeviceProgressListener;
import app.activity.FileLogger;
import app.ble.patch.PatchDevice;
import app.ble.patch.PatchUtils;
import app.ble.patch.SignalSmoother;
import app.heartrate.LeadOnOffDetector;
import app.storage2.ActivityContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SPatchDevice extends PatchDevice implements DeviceProgressListener {

    /**
     * Set on the first sample batch seen while both file logging and debug mode are on, as the
     * base for elapsed time.
     */
    public long startTimeMillis;
    /**
     * Running count of samples, kept only while file logging and debug mode are both on.
     */
    public long sampleTotal;
    /**
     * Sequence number of the last accepted sample packet; zero means none yet, which turns the gap
     * check off.
     */
    public int lastSequence;
    /**
     * Keeps partial frames and trailing bytes between calls, since one frame can span several data
     * chunks.
     */
    public SyncFrameBuffer frameBuffer = new SyncFrameBuffer();
    /**
     * Last lead state broadcast; null until the detector first reports one.
     */
    public Boolean leadOn = null;
    public SignalSmoother batterySmoother = new SignalSmoother();
    /**
     * Refers to the inherited leadDetector once the constructor has run.
     */
    public LeadOnOffDetector analyzer;

    public SPatchDevice(PatchInfo deviceInfo, ProgressAware callback) {
        super(deviceInfo, callback, 275.0f, 250.0f, 250, 125, new LeadOnOffDetector());
        analyzer = leadDetector;

        lastSequence = 0;
    }

    /**
     * An exact "S-PATCH2" name also needs its advertised data to yield one of two packet ids from
     * PatchUtils.parsePacketId; any other name passes if it contains "S-PATCH_". A null info or
     * null name gives false.
     */
    public static boolean isSPatch(PatchInfo deviceInfo) {
        if (deviceInfo == null) {
            return false;
        }
        if (deviceInfo.name == null) {
            return false;
        }
        if (deviceInfo.name.equals("S-PATCH2")) {
            final int version = PatchUtils.parsePacketId(deviceInfo.data);
            return (version == 20545) || (version == 21320);
        } else if (deviceInfo.name.contains("S-PATCH_")) {
            return true;
        }
        return false;
    }

    @Override
    public void release() {
        ((ActivityContext) manager).disconnect(deviceInfo.address, this);
    }

    @Override
    public void connect() throws NamedPart {
        ((ActivityContext) manager).connect(deviceInfo.address, this);
    }

    @Override
    public void handleData(byte[] data) {
        if (FileLogger.fileLogging) {
            long ts = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String text = sdf.format(new Date(ts)) + ": ";
            for (int i = 0; i < data.length; i++) {
                text += String.format(Locale.getDefault(), "%02X ", data[i]);
            }
        }

        // Bytes are queued before parsing because a marker or frame may be split across two
        // chunks; parseBuffer keeps fewer than four trailing bytes for the next call.
        for (int i = 0; i < data.length; i++) {
            frameBuffer.pendingBytes.add(data[i]);
        }
        frameBuffer.parseBuffer();

        // Drains every complete frame; pollFrame returns null once the queue is empty.
        while (true) {
            byte[] frame = frameBuffer.pollFrame();
            if (frame == null)
                break;

            try {
                // A frame without a known start marker yields an invalid packet and is skipped; a
                // frame too short for the header throws and reaches the catch below, which logs it
                // and goes on to the next frame.
                SensorPacket packet = new SensorPacket(deviceInfo.name, deviceInfo.address, frame);
                int currentSequence = packet.sequenceNumber;
                if (packet.valid) {
                    if ((packet.deviceType == 0x10) && (packet.dataType == 0x10)) {
                        boolean validSequence = true;

                        // For these packets the event code field is taken as the raw battery
                        // reading; it is smoothed first, and a smoothed value of zero or less is
                        // not reported.
                        int rawBattery = packet.eventCode;

                        int battery = batterySmoother.smooth(rawBattery);
                        if (battery > 0) {
                            notifyValues(battery, 0);
                        }

                        if (lastSequence > 0) {
                            // Any number other than the next one counts as a gap, including
                            // repeats and steps back: with lastSequence 100, 103 or 98 give skip 3
                            // or 2 and are reported, while 200 gives 100, disconnects and drops
                            // the packet without moving lastSequence.
                            if (currentSequence != lastSequence + 1) {
                                int skip = Math.abs(currentSequence - lastSequence);
                                if (skip > 50) {
                                    // gap too large: drop the connection
                                    this.disconnect();
                                    validSequence = false;
                                } else {
                                    analyzer.onSensorStatus(this, lastSequence, currentSequence);
                                    notifyEventData(lastSequence, currentSequence);
                                }
                            }
                        }

                        // validate sequence but do nothing with this particular packet,
                        // just ignore it if its wrong
                        if (validSequence) {
                            int[] samples = packet.samples;
                            // offsetZ changes only when a packet carries 250 samples, to 4.0;
                            // other lengths besides 125 assign it its own value, and 125-sample
                            // packets skip the block.
                            if (samples.length != 125) {
                                float managerFrequency = this.offsetZ;
                                if (samples.length == 250) {
                                    managerFrequency = 4.0f;
                                }
                                this.offsetZ = managerFrequency;
                            }

                            if (FileLogger.fileLogging && FileLogger.debugMode) {
                                sampleTotal += samples.length;
                                long now = System.currentTimeMillis();
                                if (startTimeMillis == 0) {
                                    startTimeMillis = now;
                                } else {
                                    final long duration = (now - startTimeMillis) / 1000;
                                }
                            }

                            if (validSequence) {
                                analyzer.onSensorData(this, 0, lastSequence, currentSequence, samples);
                                Boolean currentLead = analyzer.leadOn;
                                if (currentLead != null) {
                                    // Seeding leadOn with the opposite of the first reported state
                                    // makes that first state count as a change, so it is logged
                                    // and broadcast once.
                                    if (leadOn == null)
                                        leadOn = !currentLead;
                                    if (leadOn != currentLead) {
                                        leadOn = currentLead;
                                        FileLogger.log("DEBUG", "Lead: " + currentLead);
                                        broadcastLeadStatus(currentLead ? 1 : 0);
                                    }
                                }
                            }

                            if (validSequence) {
                                notifyData(System.currentTimeMillis(), lastSequence, currentSequence, samples);
                            }

                            // report heart rate on every fourth packet
                            if ((30 <= packet.heartRate) && (packet.heartRate <= 300)) {
                                if ((currentSequence % 4) == 0) {
                                    notifyProgress(packet.heartRate);
                                }
                            }
                            // Set only here, so rejected packets and data type 0x80 packets leave
                            // the gap baseline unchanged.
                            lastSequence = currentSequence;
                        }
                    } else if ((packet.deviceType == 0x10) && (packet.dataType == (byte) 0x80)) {
                        // packet.heartRate holds the number of entries
                        notifySamples(packet.rawValues, packet.floatValues);
                    }
                }
            } catch (Exception e) {
                // Catching per frame keeps one malformed frame from stopping the drain loop.
                FileLogger.log("ERROR", e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onProgress(PatchInfo deviceInfo, int hr) {
        notifyProgress(hr);
    }
}

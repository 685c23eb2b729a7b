/*
 * Derives a beat interval from the heart rate of each incoming record and stores it on the same
 * record's track map.
 */
package app.heartrate;

import app.activity.PacketData;
import app.activity.SampleSink;
import app.activity.SensorValue;
import app.activity.Traceable;
import app.activity.TrackMap;

/**
 * Adds the beat interval ("RRInterval", in ms) to each record that carries a heart rate.
 */
public class SignalAnalyzer implements SampleSink {
    public float samplingRate;

    public SignalAnalyzer(float samplingRate) {
        this.samplingRate = samplingRate;
    }

    @Override
    public void onSamplePacket(PacketData source, long capturedAt, Traceable data) {
        // These casts sit outside the try, so a record that is not a TrackMap throws out of this
        // method; a record without a HeartRate track returns early.
        TrackMap trackMap = (TrackMap) data;
        SensorValue heartRate = (SensorValue) trackMap.findTrack("HeartRate");
        if (heartRate == null) return;
        try {
            float bpm = heartRate.asFloat();
            // Only positive rates are converted, which also keeps the division away from zero: 75
            // bpm gives 60000 / 75 = 800 ms. Any exception while reading or writing the tracks
            // silently drops this record's interval.
            if (bpm > 0) ((SensorValue) trackMap.getOrCreateTrack("RRInterval")).setFloat(60000f / bpm);
        } catch (Exception ignored) {
        }
    }
}

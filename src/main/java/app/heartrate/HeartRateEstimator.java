/*
 * Collects beat time indices passed to updateEstimate in a shared list, and once eight or more are
 * gathered, copies and clears them under the list's lock and hands them to the algorithm wrapper
 * together with the sampling rate. A positive heart rate clears the first-estimate flag and, when
 * a context is set, is broadcast in an Intent under the "Heartrate" extra. onSamplePacket is
 * empty, so packets routed here as a SampleSink cause no work.
 */
package app.heartrate;

import android.content.Context;
import android.content.Intent;

import app.storage.file.Logger;
import app.activity.PacketData;
import app.activity.SampleSink;
import app.activity.Traceable;

import com.zenrenor.mpatchandroidapp.spatchalgo.SPatchAlgorithmWrapper;

import java.util.ArrayList;
import java.util.List;

public class HeartRateEstimator implements SampleSink {
    public Context context = null;
    /**
     * The constructor replaces this default with the rate it is given.
     */
    public float samplingRate = 256.0f;
    public List<Integer> samples = null;

    public boolean enabled = true;
    /**
     * Sent to the wrapper as 1 until the first positive heart rate, then as 0 for every later
     * call.
     */
    public boolean isFirstEstimate = true;

    public HeartRateEstimator(Context context, float samplingRate) {
        this.samplingRate = samplingRate;
        this.context = context;
        samples = new ArrayList<>();
    }

    @Override
    public void onSamplePacket(PacketData source, long capturedAt, Traceable trackMap) {

    }

    public void updateEstimate(int[] timeIndex) {
        Logger.error("HeartRateEstimator", "============================================================");
        Logger.error("HeartRateEstimator", "updateHeartRateEstimation START");

        if (timeIndex == null || timeIndex.length <= 0) {
            Logger.error("HeartRateEstimator", "updateHeartRateEstimation timeIndex is null or length <= 0");
            return;
        }

        // The constructor always sets the list, but the field is public and could be nulled;
        // without this check the lock below would throw.
        if (samples == null) return;

        // The append takes the same lock as the read and clear below.
        synchronized (samples) {
            for (int i = 0; i < timeIndex.length; i++) {
                samples.add(timeIndex[i]);
            }
        }

        // While disabled, indices keep accumulating and are all sent in one batch at the first
        // call after enabled is set again.
        if (enabled) {
            synchronized (samples) {
                // Smaller batches stay buffered across calls, e.g. calls with 5 and then 4 indices
                // send nothing first and nine indices on the second.
                if (samples.size() >= 8) {
                    int[] beatIndices = new int[samples.size()];
                    for (int i = 0; i < samples.size(); i++) {
                        beatIndices[i] = samples.get(i);
                    }
                    // Clearing happens before the estimate, so a batch that yields no rate is
                    // dropped rather than retried.
                    samples.clear();

                    int isFirst = isFirstEstimate ? 1 : 0;
                    Logger.error("HeartRateEstimator", "updateHeartRateEstimation isFirst[" + isFirstEstimate + "]");
                    Logger.error("HeartRateEstimator", "updateHeartRateEstimation timeIndex size[" + beatIndices.length + "]");

                    // The rate is truncated to an int, so 256.0 becomes 256 and 250.7 becomes 250.
                    int hr = SPatchAlgorithmWrapper.getECGHeartRate(isFirst, beatIndices, beatIndices.length, (int) samplingRate);
                    Logger.error("HeartRateEstimator", "updateHeartRateEstimation hr[" + hr + "]");

                    // A zero or negative result leaves the first-estimate flag set and broadcasts
                    // nothing.
                    if (hr > 0) {
                        isFirstEstimate = false;

                        if (context != null) {
                            Intent intent = new Intent("com_zenrenor_mpatchandroidapp.MC100.ACTION_HEARTRATE_UPDATE"); //Put the status into Intent
                            intent.putExtra("Heartrate", hr);
                            context.sendBroadcast(intent);   // Broadcast the Intent
                        }
                    }
                }
            }
        }

        Logger.error("HeartRateEstimator", "updateHeartRateEstimation END");
        Logger.error("HeartRateEstimator", "============================================================");
    }
}

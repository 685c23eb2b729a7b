/*
 * Keeps a sliding window of the latest sensor values, about five seconds at the rate read from the
 * device's offsetZ, and passes the whole window with a threshold to the algorithm wrapper on each
 * data batch. A debounce counter flips the attached state only after six consecutive results that
 * disagree with it; leadOn stays null until the first flip. A status callback empties the window
 * and marks the leads inactive.
 */
package app.heartrate;

import app.activity.SensorListener;
import app.ble.patch.PatchDevice;

import com.zenrenor.mpatchandroidapp.spatchalgo.SPatchAlgorithmWrapper;

import java.util.LinkedList;
import java.util.List;

public class LeadOnOffDetector implements SensorListener {
	public final List<Integer> buffer = new LinkedList<>();
	public boolean active;
	public float threshold = 30;
	public int counter;
	public Boolean leadOn = null;

	public Boolean getLeadOn() {
		return leadOn;
	}

	@Override
	public void onSensorStatus(PatchDevice source, int batteryLevel, int freeStorageMb) {
		synchronized (buffer) {
			buffer.clear();
		}
		// The counter is not reset here, so a partial run toward a flip carries over.
		active = false;
	}

	@Override
	public void onSensorData(PatchDevice source, long timestamp, int dataId, int subId, int[] data) {
		float samplingRate = source.offsetZ;
		
		float[] detectBuffer;
		
		synchronized (buffer) {
			for (int v : data) {
				buffer.add(v);
			}
			
			// At a rate of 256 this keeps 1280 values; removing from the head drops the oldest
			// first.
			int maxLength = (int)(samplingRate * 5);
			while (buffer.size() > maxLength) {
				buffer.remove(0);
			}
			
			// The window is copied under the lock so the wrapper call below runs without holding
			// it.
			detectBuffer = new float[buffer.size()];
			for (int i = 0; i < buffer.size(); ++i) {
				detectBuffer[i] = buffer.get(i);
			}
		}

		if (detectBuffer.length > 0) {
			boolean result = SPatchAlgorithmWrapper.getLeadOnOff(detectBuffer, detectBuffer.length, (int)samplingRate, threshold);

			if (active) {
				if (result) {
					counter = 0;
				}
				else {
					++counter;
					// Counter must exceed 5, so six consecutive negative results are needed to
					// switch to lead off.
					if (counter > 5) {
						active = false;
						leadOn = false;
						counter = 0;
					}
				}
			}
			else {
				if (result) {
					++counter;
					// Same rule in the other direction: six consecutive positive results switch to
					// lead on.
					if (counter > 5) {
						active = true;
						leadOn = true;
						counter = 0;
					}
				}
				else {
					counter = 0;
				}
			}
		}
	}
}

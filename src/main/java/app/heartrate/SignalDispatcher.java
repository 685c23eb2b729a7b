/*
 * Runs one worker thread, started by the first enqueue, that takes queued Traceable items one at a
 * time and passes each to every registered SampleSink and then to every Recordable. Producers and
 * the worker share queue and pending under the workerLoop monitor: enqueue sets pending and
 * notifies, and the worker waits up to a second while nothing is pending. Items are only taken
 * while source is non-null, and every delivery casts source to BeatDetectContainer for its end
 * time. The constructor registers a heart rate estimator, a signal analyzer and a respiration
 * processor, all using the device's offsetY as rate.
 */
package app.heartrate;

import android.content.Context;

import app.activity.BeatDetectContainer;
import app.activity.PacketData;
import app.activity.SampleSink;
import app.activity.Recordable;
import app.activity.SignalSink;
import app.activity.Traceable;
import app.activity.TrackMap;
import app.ble.patch.PatchDevice;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

public class SignalDispatcher implements SignalSink {
	public ArrayList<SampleSink> processors = new ArrayList<>();
	public ArrayList<Recordable> listeners = new ArrayList<>();

	// Waits for queued data and hands it to processors and listeners; stops on the first NoSuchElementException
	public final Runnable workerLoop = new Runnable() {
		@Override
		public void run() {
			// Setting running here means a stop has to clear it from another thread; it is checked
			// before every wait.
			running = true;

			while (true) {
				PacketData source;
				Traceable data;

				try {
					while (true) {
						if (!running) {
							return;
						}

						synchronized (workerLoop) {
							try {
								// The one-second timeout lets the loop recheck running even when
								// no notify arrives.
								if (!pending) workerLoop.wait(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// One queued item is taken per pass, under the lock enqueue takes;
							// pending stays set while items remain.
							if (pending && SignalDispatcher.this.source != null) {
								pending = false;

								// If pending was set but the queue is empty, pending stays cleared
								// and the loop goes back to waiting.
								if (!queue.isEmpty()) {
									data = queue.remove();
									source = SignalDispatcher.this.source;
									pending = !queue.isEmpty();
									break;
								}
							}
						}
					}
				} catch (NoSuchElementException e) {
					e.printStackTrace();
					break;
				}

				// Source must be a BeatDetectContainer; this cast is outside both catch blocks.
				BeatDetectContainer beatDetectContainer = (BeatDetectContainer) source;

				try {
					long capturedAt = beatDetectContainer.endTimeMillis;

					for (SampleSink processor : processors) {
						// Processors run first for each item, then listeners, all on the worker
						// thread.
						processor.onSamplePacket(SignalDispatcher.this.source, capturedAt, data);
					}

					for (Recordable writer : listeners) {
						writer.writeSamples(data);
					}
				} catch (NoSuchElementException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	};

	public Thread thread;
	
	public final Queue<Traceable> queue = new LinkedList<>();
	public boolean pending;
	public boolean running;
	
	public PacketData source;
	public HeartRateEstimator estimator = null;

	public SignalDispatcher(Context context, PatchDevice device, PacketData targetSource) {
		source = targetSource;

		// The field is still null while the constructor runs, so this branch always creates an
		// estimator.
		if (estimator == null) {
			float rate = device.offsetY;

			estimator = new HeartRateEstimator(context, rate);
		}

		// This local instance, not the estimator field, is the one registered to receive packets.
		HeartRateEstimator estimator = new HeartRateEstimator(context, device.offsetY);
		processors.add(estimator);

		SignalAnalyzer analyzer = new SignalAnalyzer(device.offsetY);
		processors.add(analyzer);

		RespirationRateProcessor respirationRateProcessor = new RespirationRateProcessor();
		processors.add(respirationRateProcessor);
	}

	public void submitTimestamp(long timeStamp) {
		// The timestamp's decimal text becomes the new TrackMap's constructor argument.
		enqueue(new TrackMap(String.valueOf(timeStamp)));
	}

	public void enqueue(Traceable data) {
		// Only the first call starts the worker; later calls just queue and notify.
		if (thread == null) {
			thread = new Thread(workerLoop);
			thread.start();
		}
		
		synchronized (workerLoop) {
			pending = true;
			queue.add(data);
			workerLoop.notifyAll();
		}
	}
}

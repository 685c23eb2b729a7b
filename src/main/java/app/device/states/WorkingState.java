/*
 * Steady state that passes each incoming frame to the device, holding this state's lock while it
 * does so. A 60-second timeout starts on entry and restarts with every frame, so it fires only
 * after a full minute with no frames. When it fires, it aborts the device, waits one second, then
 * resets the device.
 */
package app.device.states;

import app.ble.patch.PatchConnector;
import device.protocol.Device;
import device.protocol.Frame;

/**
 * Waiting for messages state.
 */
public class WorkingState extends State {


    public WorkingState(PatchConnector connector, Device device) {
        super("Working", connector, device);
    }

    @Override public void onEnter() {
        schedule(timeoutTask, 60000);
    }

    @Override public void onExit() {
    }

    @Override public void onMessage(Frame aFrame) {

        cancelTimeout(); // 1. Clear the existing timeout task.
        schedule(timeoutTask, 60000); //  2. Reschedule the same timeout task.

        // 3. Process the incoming message.
        synchronized(this) {
            device.processFrame(aFrame);
        }
    }

    /**
     * The same task object is scheduled on entry and on each reschedule.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            device.log("WARN", "WorkingState Timeout!!!");
            device.abort();
            try {
                // Blocks the thread running the task for one second between abort and reset.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            device.reset();
        }
    };
}

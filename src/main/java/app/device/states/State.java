package app.device.states;

import android.os.Handler;
import android.os.Looper;

import app.ble.patch.PatchConnector;
import device.protocol.Device;
import device.protocol.Frame;
import device.protocol.FrameListener;

/**
 * A step of the patch's state machine: entered and left by the device, handed each frame, with
 * one pending timeout that leaving the state cancels.
 */
public abstract class State implements FrameListener {
    public final String name;
    public final PatchConnector connector;
    public final Device device;
    /**
     * Bound to the main looper, so every timeout runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public State(String name, PatchConnector connector, Device device) {
        this.name = name;
        this.connector = connector;
        this.device = device;
    }

    public abstract void onEnter();

    public abstract void onExit();

    public abstract void onMessage(Frame frame);

    @Override
    public void onFrame(Frame frame) {
        // Each frame goes straight to the state's own handler.
        onMessage(frame);
    }

    public void exit() {
        // The timeout is dropped before onExit, so it cannot fire in the state being left.
        cancelTimeout();
        onExit();
    }

    public void schedule(Runnable task, long delayMillis) {
        // Only one task is pending at a time, and scheduling replaces the previous one.
        cancelTimeout();
        pending = task;
        handler.postDelayed(task, delayMillis);
    }

    public void cancelTimeout() {
        if (pending != null) handler.removeCallbacks(pending);
        pending = null;
    }

    /** Enters this state again after a second. */
    public void retry() {
        // Replaces any pending timeout. onExit and onEnter are called directly, without going
        // through the connector.
        schedule(new Runnable() {
            @Override
            public void run() {
                onExit();
                onEnter();
            }
        }, 1000);
    }
}

package app.server.ui;

import app.activity.PatchController;
import app.ble.patch.PatchDevice;

import com.zenrenor.mpatchandroidapp.main.MainActivity;

// be carefully to modify this class with its outer class
public class SensorDataRunnable implements Runnable {

    public final PatchController state;
    public final PatchDevice sample;
    public final MainActivity.TargetChangeListener owner;

    public SensorDataRunnable(MainActivity.TargetChangeListener parent,
                              PatchDevice device,
                              PatchController state) {
        this.owner = parent;
        this.sample = device;
        this.state = state;
    }

    public void run() {
        this.owner.activity.onPatchState(this.sample, this.state);
    }
}

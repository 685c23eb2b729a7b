/*
 * Carries one patch state change to the main activity. The TargetChangeListener creates it with
 * the device and controller, and run passes both to activity.onPatchState. The runnable keeps no
 * state of its own apart from these references.
 */
package app.server.ui;

import app.activity.PatchController;
import app.ble.patch.PatchDevice;

import com.zenrenor.mpatchandroidapp.main.MainActivity;

// be carefully to modify this class with its outer class
public class SensorDataRunnable implements Runnable {

    public final PatchController controller;
    public final PatchDevice device;
    public final MainActivity.TargetChangeListener owner;

    public SensorDataRunnable(MainActivity.TargetChangeListener parent,
                              PatchDevice device,
                              PatchController controller) {
        this.owner = parent;
        this.device = device;
        this.controller = controller;
    }

    public void run() {
        this.owner.activity.onPatchState(this.device, this.controller);
    }
}

/*
 * Maps OTA step names to new state instances that share one connector and device. Lookups use
 * plain names such as "Start", while the states call themselves "OTA-Start". "Ready" and any
 * unrecognised name both give the ready state, which makes it the entry point.
 */
package app.device.states.ota;

import app.ble.patch.PatchConnector;
import app.ble.patch.PatchLookup;
import device.protocol.Device;
import device.protocol.FrameListener;

public class OtaStateFactory implements PatchLookup {

    public OtaStateFactory(PatchConnector connector, Device machine) {
        context = connector;
        this.machine = machine;
    }

    @Override public FrameListener findState(String aName) {
        switch (aName) {
            case "Start":
                return new OtaStartState(context, machine);
            case "Update":
                return new OtaUpdateState(context, machine);
            case "Stop":
                return new OtaStopState(context, machine);
            case "Ready":
            // An unknown name restarts the OTA sequence at Ready.
            default:
                return new OtaReadyState(context, machine);
        }
    }

    public final PatchConnector context;
    public final Device machine;
}

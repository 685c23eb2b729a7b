/*
 * Resolves state names to new state objects, all built with the same connector and device. A new
 * instance is created on every lookup, so no state object is reused between selections. These
 * names are the ones passed to selectState and to each state's constructor. KeepAliveCheck and any
 * unknown name both resolve to KeepAliveCheckState.
 */
package app.device.states;

import app.ble.patch.PatchConnector;
import app.ble.patch.PatchLookup;
import device.protocol.Device;
import device.protocol.FrameListener;

public class StateFactory implements PatchLookup {

    public StateFactory(PatchConnector connector, Device machine) {
        context = connector;
        this.machine = machine;
    }

    @Override public FrameListener findState(String key) {
        switch (key) {
            case "Device Information Query":
                return new DeviceInfoState(context, machine);
            case "Mode Setting":
                return new ModeSettingState(context, machine);
            case "Registration":
                return new RegistrationState(context, machine);
            case "Start":
                return new StartState(context, machine);
            case "Working":
                return new WorkingState(context, machine);
            case "FW-Update":
                return new FirmwareUpdateState(context, machine);
            case "Final":
                return new FinalState(context, machine);
            case "KeepAliveCheck":
            // An unknown or misspelled name falls back to the keep-alive check instead of failing.
            default:
                return new KeepAliveCheckState(context, machine);
        }
    }

    /**
     * Shared by every state this factory creates.
     */
    public final PatchConnector context;
    public final Device machine;
}

/*
 * Maps a state name to a newly built bootloader command that shares the factory's connector and
 * device, so each lookup returns a fresh object.
 */
package flash.command;

import app.ble.patch.PatchConnector;
import app.ble.patch.PatchLookup;
import device.protocol.Device;
import device.protocol.FrameListener;

public class CommandFactory implements PatchLookup {

    public final PatchConnector transport;
    public final Device link;

    public CommandFactory(PatchConnector patchConnector, Device device) {
        this.transport = patchConnector;
        this.link = device;
    }

    @Override
    public FrameListener findState(String name) {
        switch (name) {
            case "Read Mode":
                return new ReadModeCommand(this.transport, this.link);
            case "Erase Flash":
                return new EraseFlashCommand(this.transport, this.link);
            case "Program FW":
                return new ProgramFwCommand(this.transport, this.link);
            case "Program CRC":
                return new ProgramCrcCommand(this.transport, this.link);
            // "Read ID" and any unrecognized name both give ReadIdCommand. A null name throws
            // NullPointerException from the string switch.
            case "Read ID":
            default:
                return new ReadIdCommand(this.transport, this.link);
        }
    }
}

/*
 * One callback receiving a packet header, device, lead state and samples.
 */
package c.f.b.callbacks;

import app.activity.EcgPacket;
import app.ble.patch.PatchDevice;

public interface EcgListener {
    public void onEcgData(EcgPacket header, PatchDevice device, int leadState, int[] samples);
}

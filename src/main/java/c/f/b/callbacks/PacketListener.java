/*
 * One callback that passes only the patch device, with no packet data.
 */
package c.f.b.callbacks;

import app.ble.patch.PatchDevice;

public interface PacketListener {
    public void onPacket(PatchDevice device);
}

package c.f.b.callbacks;

import app.core.EcgPacket;
import app.ble.patch.PatchDevice;

/**
 * Receives one decoded ECG packet, its device, lead state and sample values.
 */
public interface EcgListener {
    public void onEcgData(EcgPacket header, PatchDevice device, int leadState, int[] samples);
}

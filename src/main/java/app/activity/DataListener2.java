package app.activity;

import app.device.payload.Payload;

public interface DataListener2 {
    /**
     * Receives each incoming payload packet.
     */
    void onData(Payload packet);
}

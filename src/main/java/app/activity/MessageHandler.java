package app.activity;

import app.device.payload.Packet;

/**
 * Holder for the nested callback type, which receives decoded packets.
 */
public interface MessageHandler {

    public static interface Callback {
        void onMessage(Packet packet);
    }
}

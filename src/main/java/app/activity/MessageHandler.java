/*
 * Holder for a callback that receives each sensor packet as a message.
 */
package app.activity;

import app.device.spatch.SensorPacket;

public interface MessageHandler {

    public static interface Callback {
        void onMessage(SensorPacket packet);
    }
}

/*
 * Listener that receives each incoming Payload through its single onData method.
 */
package app.activity;

import app.device.payload.Payload;

public interface PayloadListener {
    void onData(Payload packet);
}

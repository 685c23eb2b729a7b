/*
 * Callback receiving a connection configuration as a response.
 */
package app.activity;

import app.device.payload.ConnectionConfig;

public interface ResponseListener {
    void onResponse(ConnectionConfig result);
}

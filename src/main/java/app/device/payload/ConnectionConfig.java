/*
 * Constructor accepts a key flag and fall type but keeps neither.
 */
package app.device.payload;

import app.activity.FallType;

public class ConnectionConfig {

    public ConnectionConfig(boolean key, FallType fallType) {
    }
}

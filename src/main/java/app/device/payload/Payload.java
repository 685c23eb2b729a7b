/*
 * Constructor ignores its activity type; public data array starts null.
 */
package app.device.payload;

import app.activity.ActivityType;

public class Payload {
    public Payload(ActivityType type) {
    }

    public byte[] data;
}

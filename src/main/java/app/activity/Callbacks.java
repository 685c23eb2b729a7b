/*
 * Nests a one-method callback that receives a Payload as its result.
 */
package app.activity;

import app.device.payload.Payload;

public interface Callbacks {
    public interface Callback {
        void onResult(Payload packet);
    }
}

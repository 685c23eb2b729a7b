/*
 * Holder for a callback that receives a scale factor after a read.
 */
package app.activity;

import device.protocol.ScaleFactor;

public interface ReadCallbacks {

    public static interface Callback {
        void onRead(ScaleFactor scaleFactor);
    }

}

package app.activity;

import app.device.payload.ActivityEvent;

public interface Callbacks {
    /**
     * Receives the result event of an activity request.
     */
    public interface Callback {
        void onResult(ActivityEvent packet);
    }
}

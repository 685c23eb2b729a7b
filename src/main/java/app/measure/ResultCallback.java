package app.measure;

/**
 * A Callback class for result.
 */

public interface ResultCallback {
    /**
     * Called with an action code and a progress value; the range of progress is set by the caller.
     */
    void onProgress(int action, int progress); // Action : a kind of action, Progress : progress
    /**
     * The result object has no declared type, so the receiver must cast it according to the
     * action.
     */
    void onResult(int action, Object object); // Action : a kind of action, Object : result
}

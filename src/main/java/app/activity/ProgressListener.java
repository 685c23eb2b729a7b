/*
 * Listener told of progress as one integer value per call.
 */
package app.activity;

public interface ProgressListener {
    void onProgress(int progress);
}

/*
 * Declares the callback that receives each written record together with its StatusAware source.
 */
package app.activity;

public interface RecordListener {
    void onWrite(StatusAware status, Traceable record);
}
